package com.ixvevex.asr.tags;

import com.ixvevex.asr.App;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

import com.ixvevex.asr.debug.DebugLog;

/**
 * Writes a TagInfo into an audio file's own metadata: the label (after the emoji, if any) as the
 * title and the tag names as the grouping.
 */
public class TagWriter {

    /** With clearExisting the file's other metadata is removed first. Returns whether it was written. */
    public static boolean write(File file, TagInfo info, boolean clearExisting) {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            if (clearExisting) {
                AudioFileIO.delete(audioFile);
                audioFile = AudioFileIO.read(file);
            }
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, info.getEmoji() == null ? info.getLabel() : info.getEmoji() + " " + info.getLabel());
            StringBuilder names = new StringBuilder();
            for (com.ixvevex.asr.room.entities.Tag t : info.getTags()) {
                names.append(names.length() == 0 ? "" : ", ").append(t.getName());
            }
            tag.setField(FieldKey.GROUPING, names.toString());
            audioFile.commit();
            return true;
        } catch (Exception e) {
            // A format without metadata support, or an unreadable file, keeps its data as it is.
            if (App.DEBUG) {
                DebugLog.log("TagWriter", "Cannot write tags of " + file + ": " + e);
            }
            return false;
        }
    }
}
