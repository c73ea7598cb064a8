import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsToTitle() throws Exception {
		GameDriver d = new GameDriver();
		d.waitState(11, 120);
		System.out.println("menuEnabled " + d.flag("menuEnabled") + " load " + d.num("loadProgress"));
	}
}
