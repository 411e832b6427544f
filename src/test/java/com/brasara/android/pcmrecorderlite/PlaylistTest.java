/*
 * Checks PlaylistActivity over WAV files written straight into the recorder's folder. It covers
 * the order and text of the rows, the header rewrite of a file whose sizes are zero, and the Play,
 * Rename, Delete and Send entries of the menu that each row opens. rows waits for the adapter and
 * builds the text of each row, and menu taps the first row and picks an item. Both run the main
 * looper, so the dialogs and reloads they cause are done before the asserts.
 */
package com.brasara.android.pcmrecorderlite;

import static com.brasara.android.pcmrecorderlite.RecorderLauncher.*;
import static com.brasara.android.pcmrecorderlite.RecorderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlist of recordings and its item menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Before
	public void emptyFolder() {
		// No launch() runs in these tests, so the storage and microphone setup is done here.
		device();
		clear();
	}

	/** Waits for the list to load and returns its rows as title, size, duration and rate. */
	static List<String> rows(PlaylistActivity list) {
		ListView view = list.findViewById(R.id.listview_music);
		// Lets the list's loading run before waiting for its adapter.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> view.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Builds each row through the adapter rather than from the ListView's children, so the
			// rows exist before any layout.
			View row = view.getAdapter().getView(i, null, view);
			rows.add(((TextView) row.findViewById(R.id.list_music_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_music_size)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_music_time)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_music_sample)).getText());
		}
		return rows;
	}

	/** Taps the first row and chooses an entry of its menu. */
	static void menu(PlaylistActivity list, int which) {
		((ListView) list.findViewById(R.id.listview_music)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The index goes into the menu's items: 0 Play, 1 Rename, 2 Delete, 3 Send, as
		// itemMenuPlaysAndSends asserts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsRecordingsNewestFirstAndRewritesWrongSizes() throws Exception {
		// Modified times set the order: newer.wav at 2000000000000 ms comes before older.wav at
		// 1000000000000 ms, and notes.txt is not listed.
		wave("older.wav", 8000, new byte[16000], true, 1000000000000L);
		File newer = wave("newer.wav", 22050, new byte[132300], false, 2000000000000L);
		new File(FOLDER, "notes.txt").createNewFile();
		PlaylistActivity list = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		// 132300 bytes at 22050 Hz and 2 bytes a sample is 3 s; 16000 bytes at 8000 Hz is 1 s.
		assertEquals(Arrays.asList("newer.wav 132.3 KB 00:00:03 22,050 Hz", "older.wav 16.0 KB 00:00:01 8,000 Hz"),
				rows(list));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ListView) list.findViewById(R.id.listview_music)).getChildCount());
		ByteBuffer b = bytes(newer);
		// newer.wav was written with zero sizes, and the list rewrote them from its 132344-byte
		// length.
		assertEquals(132344 - 8, b.getInt(4));
		assertEquals(132300, b.getInt(40));
	}

	@Test
	public void itemMenuPlaysAndSends() throws Exception {
		File file = wave("take.wav", 16000, new byte[32000], true, 0);
		PlaylistActivity list = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		rows(list);
		menu(list, 0);
		assertArrayEquals(new CharSequence[] {"Play", "Rename", "Delete", "Send"},
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(file), play.getData());
		assertEquals("audio/wav", play.getType());

		menu(list, 3);
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("audio/wav", send.getType());

		// no app takes them
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(list, 0);
		assertEquals("There is no corresponding application.", ShadowToast.getTextOfLatestToast());
		menu(list, 3);
		assertEquals(list.getString(R.string.error_activity_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void itemMenuRenamesAndDeletesThenReloads() throws Exception {
		wave("a.wav", 16000, new byte[32000], true, 1000000000000L);
		File b = wave("b.wav", 16000, new byte[32000], true, 2000000000000L);
		PlaylistActivity list = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		rows(list);
		menu(list, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first row is b.wav; a title with a dot is refused, and the toast lists the forbidden
		// characters.
		assertEquals("\\/:*?\"<>| " + list.getString(R.string.error_text_used), ok(dialog, "b.c"));
		assertEquals(list.getString(R.string.error_same_filename), ok(dialog, "a"));
		// Its own name raises no toast, the dialog closes and b.wav stays.
		assertNull(ok(dialog, "b"));
		assertFalse(dialog.isShowing());
		assertTrue(b.exists());

		menu(list, 1);
		assertNull(ok(ShadowDialog.getLatestDialog(), "c"));
		// After the rename to c.wav, the reloaded list still shows it first.
		assertFalse(b.exists());
		assertEquals(Arrays.asList("c.wav", "a.wav"), titles(list));

		menu(list, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The delete confirmation names the file of the first row.
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("c.wav"));
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("a.wav"), titles(list));
		assertFalse(new File(FOLDER, "c.wav").exists());
	}

	static List<String> titles(PlaylistActivity list) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows(list)) {
			titles.add(row.split(" ")[0]);
		}
		return titles;
	}
}
