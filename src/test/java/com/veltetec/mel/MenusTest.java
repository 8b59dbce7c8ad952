/*
 * Drives the app's menus: the menu bar on the home and useful contacts screens, the popup opened
 * by the menu key on home and on two other screen types, and the list rows of useful contacts and
 * the glossary. Screens opened from home go through mainPage(), which marks the test so that
 * tearDown waits for MainApp.apiVersion to reach 3; screens built directly with Robolectric skip
 * that wait.
 */
package com.veltetec.mel;

import static com.veltetec.mel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltetec.mel.bookmark.BookmarkActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/**
	 * Clear-top together with single-top makes a home intent return to the MainPage already in the
	 * task instead of stacking a new one.
	 */
	private static final int HOME_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

	@Before
	public void setUp() {
		TestSupport.backend();
		MainApp.acceptDisclaimer();
	}

	/**
	 * JUnit makes a new instance for each test, so this starts false every time.
	 */
	private boolean started;

	/** Lets this test's version answer arrive now: a late one would raise the next test's apiVersion. */
	@After
	public void tearDown() {
		if (started)
			waitFor(() -> MainApp.apiVersion == 3);
	}

	private MainPage mainPage() {
		started = true;
		return TestSupport.mainPage();
	}

	/** Opens a screen from the home page's menu bar. */
	private Activity fromHome(int item) {
		MainPage main = mainPage();
		// The lookup is scoped to the main_menu bar, so only that bar's copy of the item is
		// clicked.
		main.findViewById(R.id.main_menu).findViewById(item).performClick();
		return TestSupport.next(main);
	}

	private static void pressMenu(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	private static PopupWindow popup() {
		// Read afresh on each call, so it returns whichever popup was shown last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String started(Activity from) {
		// Takes the next started intent off the queue, so each call checks one launch.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuBarOpensScreensAndHome() {
		Activity contacts = fromHome(R.id.layoutUsefullContacts);
		assertTrue(contacts instanceof UsefulContactsActivity);
		View bar = contacts.findViewById(R.id.custom_menu);
		// Bookmarks is checked as the activity that gets created; the other items are checked only
		// by the intent they start.
		bar.findViewById(R.id.layoutBookmarks).performClick();
		assertTrue(TestSupport.next(contacts) instanceof BookmarkActivity);
		bar.findViewById(R.id.layoutGlossary).performClick();
		assertEquals(GlossaryActivity.class.getName(), started(contacts));
		bar.findViewById(R.id.layoutUsefullContacts).performClick();
		assertEquals(UsefulContactsActivity.class.getName(), started(contacts));
		bar.findViewById(R.id.layoutHome).performClick();
		Intent home = shadowOf(contacts).getNextStartedActivity();
		assertEquals(MainPage.class.getName(), home.getComponent().getClassName());
		assertEquals(HOME_FLAGS, home.getFlags());
	}

	@Test
	public void menuKeyShowsHomePopupAndBackClosesIt() {
		MainPage main = mainPage();
		pressMenu(main);
		assertTrue(popup().isShowing());
		// The first back press only closes the popup; no quit dialog is shown.
		main.onBackPressed();
		assertFalse(popup().isShowing());
		assertNull("no quit question yet", ShadowDialog.getLatestDialog());

		pressMenu(main);
		popup().getContentView().findViewById(R.id.layoutGlossary).performClick();
		assertFalse(popup().isShowing());
		assertEquals(GlossaryActivity.class.getName(), started(main));
	}

	@Test
	public void usefulContactsOpenLinkAndDialer() {
		Activity contacts = fromHome(R.id.layoutUsefullContacts);
		ListView list = ((UsefulContactsActivity) contacts).getListView();
		// performItemClick takes a position and an id; row 1 holds a link and row 7 a phone
		// number.
		list.performItemClick(null, 1, 1);
		Intent link = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://www.aic.sg"), link.getData());
		list.performItemClick(null, 7, 7);
		Intent dial = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:1800 650 6060"), dial.getData());

		// A section title opens nothing.
		shadowOf(contacts).clearNextStartedActivities();
		list.performItemClick(null, 6, 6);
		assertNull(shadowOf(contacts).getNextStartedActivity());
	}

	@Test
	public void glossaryListsShippedTerms() {
		final GlossaryActivity glossary = (GlossaryActivity) fromHome(R.id.layoutGlossary);
		// The glossary list fills in after the screen opens, so the test waits for all 12 shipped
		// terms.
		waitFor(() -> glossary.getListAdapter().getCount() == 12);
		ListView list = glossary.getListView();
		// Rows are built straight from the adapter; row 1 is the Community Hospital term.
		View hospital = glossary.getListAdapter().getView(1, null, list);
		assertEquals("Community Hospital", ((TextView) hospital.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("CH", ((TextView) hospital.findViewById(R.id.textViewAbbreviation)).getText().toString());
		assertTrue(((TextView) hospital.findViewById(R.id.textViewDefinition)).getText().toString().startsWith("A hospital"));
		// A term without an abbreviation shows none.
		View training = glossary.getListAdapter().getView(0, null, list);
		assertEquals(View.GONE, training.findViewById(R.id.textViewAbbreviation).getVisibility());
	}

	@Test
	public void popupMenusOfOtherScreens() {
		for (Class<? extends Activity> type : Arrays.asList(CustomMenuActivity.class, CustomMenuListActivity.class)) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			pressMenu(screen);
			PopupWindow menu = popup();
			assertTrue(menu.isShowing());
			// A second press closes the same popup rather than opening another.
			pressMenu(screen);
			assertFalse(menu.isShowing());

			pressMenu(screen);
			popup().getContentView().findViewById(R.id.layoutBookmarks).performClick();
			assertEquals(BookmarkActivity.class.getName(), started(screen));
			assertFalse(popup().isShowing());

			pressMenu(screen);
			popup().getContentView().findViewById(R.id.layoutHome).performClick();
			assertEquals(HOME_FLAGS, shadowOf(screen).getNextStartedActivity().getFlags());
			// After Home is chosen, one back press leaves the screen open and only the second
			// finishes it.
			screen.onBackPressed();
			assertFalse(popup().isShowing());
			assertFalse(screen.isFinishing());
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
		}
	}
}
