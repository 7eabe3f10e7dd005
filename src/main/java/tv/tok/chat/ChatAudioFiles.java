/*
 * Hands out new, unused .m4a file paths for chat audio in a per-chat folder id-<chatId> under the
 * app cache, creating folders when needed.
 */
package tv.tok.chat;

import android.content.Context;

import java.io.File;

public class ChatAudioFiles {

	private static File getAudioDir(Context context) {
		File dir = new File(context.getCacheDir(), "toktv-chat-audio");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	static File getChatDir(Context context, Chat chat) {
		File dir = new File(getAudioDir(context), "id-" + chat.getId());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File newAudioFile(Context context, Chat chat) {
		int counter = 0;
		while (true) {
			// The counter makes names unique within one millisecond: <millis>-1.m4a, then
			// <millis>-2.m4a.
			File file = new File(getChatDir(context, chat), System.currentTimeMillis() + "-" + (++counter) + ".m4a");
			if (!file.exists()) {
				return file;
			}
		}
	}

}
