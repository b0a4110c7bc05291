package net.brilara.fastplayer;

import org.junit.Test;

/** The start: `mvn -q test -Dtest=Start` launches MainActivity and prints what its screen shows. */
public class Start extends AppTest {
    @Test
    public void mainScreen() throws Exception {
        MainActivity activity = start();
        for (String text : texts(activity.getWindow().getDecorView())) System.out.println(text);
    }
}
