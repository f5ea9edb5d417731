/*
 * Callbacks for reacting when a YouTubeFile is selected or deleted.
 */
package com.dalrelix.colorseverywhere.listener;

import com.dalrelix.colorseverywhere.model.YouTubeFile;

public interface FileActionListener {
    void onFileSelected(YouTubeFile file);
    void onFileDeleted(YouTubeFile file);
}
