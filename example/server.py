"""The example's HTTP server on 127.0.0.1: serves example/ and takes an upload (POST), answering
200 with the number of bytes it read, as an app's upload endpoint would."""
import http.server
import os
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            size = 0
            while True:
                chunk = int(self.rfile.readline().split(b";")[0], 16)
                self.rfile.read(chunk + 2)
                size += chunk
                if chunk == 0:
                    break
        else:
            size = len(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        body = ("received %d bytes\n" % size).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


os.chdir(os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
