package com.draleno.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draleno.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileSystemTest extends HostTest {
    private final String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();

    private String call(String method, String args) {
        return run("call FileSystem." + method + " " + args).toString();
    }

    @Test
    public void constantsNameTheAppDirectories() throws Exception {
        String constants = linesStartingWith("constants FileSystem ").get(0);
        assertTrue(constants, constants.contains("\"DocumentDir\":\"" + dir + "\""));
        assertTrue(constants, constants.contains("\"CacheDir\":\""
                + RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + "\""));
    }

    @Test
    public void writesAppendsReadsAndCopiesFiles() throws Exception {
        String a = dir + "/docs/a.txt";
        assertEquals("[callback FileSystem.createFile []]", call("createFile", "[\"" + a + "\", \"old\", 0]"));
        assertEquals("[callback FileSystem.writeFile []]", call("writeFile", "[\"" + a + "\", \"héllo\", 0]"));
        assertEquals("[callback FileSystem.appendFile []]", call("appendFile", "[\"" + a + "\", \" world\", 0]"));
        assertEquals("[callback FileSystem.readFile [null,\"héllo world\"]]", call("readFile", "[\"" + a + "\", 0]"));

        String b = dir + "/docs/b.txt";
        assertEquals("[callback FileSystem.cp []]", call("cp", "[\"" + a + "\", \"" + b + "\", 0]"));
        assertEquals("[callback FileSystem.readFile [null,\"héllo world\"]]", call("readFile", "[\"" + b + "\", 0]"));

        String c = dir + "/docs/c.txt";
        assertEquals("[callback FileSystem.mv []]", call("mv", "[\"" + b + "\", \"" + c + "\", 0]"));
        assertFalse(new File(b).exists());
        assertEquals("[callback FileSystem.exists [null,{\"exists\":true,\"isDir\":false}]]",
                call("exists", "[\"" + c + "\", 0]"));
        assertEquals("[callback FileSystem.stat [null,{\"size\":12,\"filename\":\"c.txt\",\"path\":\""
                + c + "\",\"isDir\":false}]]", call("stat", "[\"" + c + "\", 0]"));
        assertEquals("[callback FileSystem.unlink []]", call("unlink", "[\"" + c + "\", 0]"));
        assertFalse(new File(c).exists());
    }

    @Test
    public void binaryFileKeepsEachCharAsOneByteAndHasItsMimeType() throws Exception {
        String gif = dir + "/img.gif";
        assertEquals("[callback FileSystem.createBinaryFile []]",
                call("createBinaryFile", "[\"" + gif + "\", \"GIF89a\\u0001\\u0000\\u00ff\", 0]"));
        assertEquals(Arrays.toString(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, (byte) 0xff}),
                Arrays.toString(Files.readAllBytes(new File(gif).toPath())));
        assertEquals("[callback FileSystem.mimeType [null,\"image/gif\"]]", call("mimeType", "[\"" + gif + "\", 0]"));
        assertEquals("[callback FileSystem.mimeType [null,\"application/octet-stream\"]]",
                call("mimeType", "[\"" + dir + "/none\", 0]"));
    }

    @Test
    public void foldersAreMadeListedAndUnlinkedWithTheirContents() throws Exception {
        String folder = dir + "/box";
        assertEquals("[callback FileSystem.mkdir []]", call("mkdir", "[\"" + folder + "/inner\", 0]"));
        assertEquals("[callback FileSystem.mkdir [\"create directory failed at path " + folder + "\"]]",
                call("mkdir", "[\"" + folder + "\", 0]"));
        call("createFile", "[\"" + folder + "/inner/x.txt\", \"xyz\", 0]");

        assertEquals("[callback FileSystem.ls [null,[\"inner\"]]]", call("ls", "[\"" + folder + "\", 0]"));
        assertEquals("[callback FileSystem.lstat [null,[{\"size\":3,\"filename\":\"x.txt\",\"path\":\""
                + folder + "/inner/x.txt\",\"isDir\":false}]]]", call("lstat", "[\"" + folder + "/inner\", 0]"));

        assertEquals("[callback FileSystem.unlink []]", call("unlink", "[\"" + folder + "\", 0]"));
        assertFalse(new File(folder).exists());
        assertEquals("[callback FileSystem.exists [null,{\"exists\":false}]]", call("exists", "[\"" + folder + "\", 0]"));
    }

    @Test
    public void missingPathsAreReportedAsErrors() {
        String none = dir + "/missing.txt";
        assertEquals("[callback FileSystem.readFile [\"file is not exists at path " + none + "\"]]",
                call("readFile", "[\"" + none + "\", 0]"));
        assertEquals("[callback FileSystem.stat [\"" + none + " is not exists\"]]", call("stat", "[\"" + none + "\", 0]"));
        assertEquals("[callback FileSystem.ls [\"" + none + " is not exist or is not a folder\"]]",
                call("ls", "[\"" + none + "\", 0]"));
        assertEquals("[callback FileSystem.cp [\"source file is not exist or is not a file\"]]",
                call("cp", "[\"" + none + "\", \"" + dir + "/copy\", 0]"));
        assertEquals("[callback FileSystem.mv [\"move file failed from path " + none + " to dest " + dir
                + "/moved\"]]", call("mv", "[\"" + none + "\", \"" + dir + "/moved\", 0]"));
    }

    @Test
    public void aParentThatCannotBeMadeIsOneError() {
        call("createFile", "[\"" + dir + "/plain\", \"x\", 0]");
        String under = dir + "/plain/sub/a.txt";
        for (String method : new String[]{"createFile", "createBinaryFile", "appendFile"}) {
            assertEquals("[callback FileSystem." + method + " [\"create parent dir failed at path " + under + "\"]]",
                    call(method, "[\"" + under + "\", \"y\", 0]"));
        }
    }

    @Test
    public void spaceReportsTheDataPartition() {
        String space = call("space", "[0]");
        assertTrue(space, space.matches("\\[callback FileSystem.space \\[null,\\{\"free\":[1-9]\\d*,\"total\":[1-9]\\d*}]]"));
    }

    @Test
    public void installApkStartsTheInstallerOnAProviderUri() {
        assertEquals(Arrays.asList("callback FileSystem.installApk []", "started android.intent.action.VIEW "
                + "content://com.draleno.fileProvider/files/app.apk application/vnd.android.package-archive"),
                run("call FileSystem.installApk [\"" + dir + "/app.apk\", 0]"));
        assertEquals(Arrays.asList("callback FileSystem.installApk [\"path is empty\"]"),
                run("call FileSystem.installApk [\"\", 0]"));
    }
}
