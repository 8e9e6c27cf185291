package ObneTia;

import org.junit.Before;
import org.junit.BeforeClass;

/** Each test class starts the phone once, and each test begins at the main menu. */
public abstract class OnThePhone {

	@BeforeClass
	public static void phone() throws Exception {
		// Only the first call boots the emulator; later classes share it.
		Phone.start();
	}

	@Before
	public void mainMenu() throws Exception {
		Phone.home();
	}
}
