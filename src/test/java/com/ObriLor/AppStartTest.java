package com.ObriLor;

import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.TalteBex.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@Test
	public void startShowsTheLoadingScreen() {
		INewsOnTheGoActivity shelf = AppDriver.launch();
		assertNotNull(shelf.findViewById(R.id.loaderbackground));
		AppDriver.nextStarted(SinglePubSubscribe.class);
	}
}
