/*
 * Subclasses FileProvider unchanged, so it can be declared as its own provider.
 */
package com.draleno.filesystem;

import androidx.core.content.FileProvider;

public class FileSystemProvider extends FileProvider {
}
