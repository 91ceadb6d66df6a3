package org.lorlenor.android.mp3widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (its host, Android, is played by Robolectric through Phone): opens mp3widget and
 * prints its first screen; with -Dquery=Q it types Q into the search box, presses Search and prints
 * the results. Run: mvn -q test -Dtest=AppStart [-Dquery=Q]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		Phone.run(1500);
		System.out.print(phone.screen());
		String query = System.getProperty("query", "");
		if (!query.isEmpty()) {
			phone.search(query);
			Phone.run(300);
			System.out.print(phone.screen());
			Phone.run(3000);
			System.out.print(phone.screen());
		}
	}
}
