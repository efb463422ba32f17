/*
 * Callback that receives a loaded file along with its model.
 */
package de.mivalin.bewussttv.download2;

import de.mivalin.bewussttv.theme.FileModel;

import java.io.File;

public interface FileLoadListener {

    void onFileLoaded(final FileModel fileModel, final File file);

}
