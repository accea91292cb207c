package com.ixvevex.asr.tags;

import com.ixvevex.asr.App;

/**
 * The emoji kept for a recording, in the settings under TAG_EMOJI_<recording id>.
 */
public class TagEmojiStore {

    private static final TagEmojiStore INSTANCE = new TagEmojiStore();

    public static TagEmojiStore getInstance() {
        return INSTANCE;
    }

    /** The recording's emoji, or null when it has none. */
    public String getEmoji(long recordingId) {
        return App.getAppSettings().getSettingString("TAG_EMOJI_" + recordingId, null);
    }
}
