/*
 * JUnit tests that start the eraser MIDlet and drive its canvas through commands and key presses.
 * They read and overwrite SCanvas's static fields by reflection, then check the scene, score,
 * enemy rows and the bytes in record 1 of the "eraser" record store. Each test continues from the
 * state the previous one left: the same game, the same record store, and the same midlet and
 * canvas until restart replaces them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The MIDlet runs in MicroEmulator's headless host, in this JVM; the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EraserTest {

    /**
     * Shared by all tests; showsTitle assigns both again after each restart.
     */
    private static MIDlet midlet;
    private static SCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "eraser"});
        showsTitle();
    }

    // Waits for the title, then takes the MIDlet the host has made current and its canvas.
    private static void showsTitle() throws Exception {
        waitFor("scene", 'T');
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (SCanvas)Display.getDisplay(midlet).getCurrent();
    }

    private static Field field(String name) throws Exception {
        Field f = SCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        // The fields are static, so no instance is passed; primitives come back boxed, so callers
        // compare with 'T', 0 and so on.
        return field(name).get(null);
    }

    private static void waitFor(String name, Object value) throws Exception {
        // Polls about every 50 ms for up to 100 tries (roughly five seconds), then asserts, so a
        // timeout fails with the field's name and its last value.
        for (int i = 0; i < 100 && !value.equals(get(name)); i++) Thread.sleep(50);
        assertEquals(name, value, get(name));
    }

    private static int[] eneY() throws Exception {
        return (int[])get("eneY");
    }

    private static byte[] savedRecord() throws Exception {
        // Passing false makes opening fail if the store does not exist, so this also checks that
        // the MIDlet created it.
        RecordStore rs = RecordStore.openRecordStore("eraser", false);
        byte[] bf = rs.getRecord(1);
        rs.closeRecordStore();
        return bf;
    }

    // Chooses the command with this label among those the canvas shows.
    private static Command command(String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // Only the first command with a matching label is fired; commandAction runs on this
        // thread, not through the display.
        for (Object c : (Vector)m.invoke(canvas)) {
            if (((Command)c).getLabel().equals(label)) {
                canvas.commandAction((Command)c, canvas);
                return (Command)c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static void startGame() throws Exception {
        command("START");
        assertEquals('P', get("scene"));
        assertEquals(0, get("score"));
        assertEquals(6, get("chrX"));
        assertArrayEquals(new int[10], eneY());
    }

    private static void exit() throws Exception {
        assertEquals(Command.EXIT, command("EXIT").getCommandType());
        // Waits for the host to replace or drop the current MIDlet, with the same bound as
        // waitFor.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(50);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // EXIT, then the host starts a new MIDlet: a new canvas, whose run() reads the record store again.
    private static void restart() throws Exception {
        exit();
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        showsTitle();
    }

    private static void key(int action) throws Exception {
        canvas.keyPressed(canvas.getKeyCode(action));
        // movX and flgFire going back to 0 shows that the game loop has used the key, so the
        // caller can read the result straight away.
        waitFor("movX", 0);
        waitFor("flgFire", 0);
    }

    private static void playToGameOver(int score) throws Exception {
        // Both writes are made while holding the canvas monitor, so code that synchronizes on the
        // canvas sees them together; putting every row at 8 is what leads to scene 'M'.
        synchronized (canvas) {
            field("score").set(null, score);
            for (int i = 0; i < 10; i++) eneY()[i] = 8;
        }
        waitFor("scene", 'M');
    }

    @Test
    public void a1StartShowsTitleAndCreatesTheRecord() throws Exception {
        assertEquals(0, get("hiscore"));
        // The very first start finds no store and writes a two-byte record of zeros.
        assertArrayEquals(new byte[] {0, 0}, savedRecord());
    }

    @Test
    public void a2RestartBeforeAnyGameShowsHiScoreZero() throws Exception {
        restart();
        assertEquals(0, get("hiscore"));
    }

    @Test
    public void b1PlayMovesWithinTheRowAndFiresOnFaces() throws Exception {
        startGame();
        // While scene is 'P', EXIT does not end the MIDlet.
        command("EXIT");
        assertEquals('P', get("scene"));
        field("waitCnt").set(null, -1000000);    // no new faces while the keys are tried
        key(Canvas.LEFT);
        assertEquals(5, get("chrX"));
        canvas.keyPressed(Canvas.KEY_NUM6);
        waitFor("chrX", 6);
        // Movement is clamped to 0..9: RIGHT at 9 and LEFT at 0 leave chrX unchanged.
        field("chrX").set(null, 9);
        key(Canvas.RIGHT);
        assertEquals(9, get("chrX"));
        field("chrX").set(null, 0);
        key(Canvas.LEFT);
        assertEquals(0, get("chrX"));

        // Firing at column 0 with that face at row 3 moves it back to 2 and scores 1; at column 1,
        // whose row is 0, nothing is scored.
        eneY()[0] = 3;
        key(Canvas.FIRE);
        assertEquals(2, eneY()[0]);
        assertEquals(1, get("score"));
        field("chrX").set(null, 1);
        key(Canvas.FIRE);
        assertEquals(1, get("score"));

        // Paused and resumed: the same game goes on.
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        ma.pauseApp();
        ma.startApp();
        // Gives the game loop time to run after resuming before the scene and score are checked.
        Thread.sleep(500);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals('P', get("scene"));
        assertEquals(1, get("score"));
    }

    @Test
    public void c1GameOverSavesAHigherScoreAndIgnoresKeys() throws Exception {
        // Undoes the pause set in b1 so the game can move on to game over.
        field("waitCnt").set(null, 0);
        playToGameOver(300);
        assertEquals(300, get("hiscore"));
        assertArrayEquals(new byte[] {2, 44}, savedRecord());
        // Checked right after the press: on scene 'M' the press never sets the flag.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, get("flgFire"));
    }

    @Test
    public void c2StartAgainAndALowerScoreIsNotSaved() throws Exception {
        startGame();
        playToGameOver(7);
        assertEquals(300, get("hiscore"));
        // The record still holds the bytes written for 300.
        assertArrayEquals(new byte[] {2, 44}, savedRecord());
    }

    @Test
    public void d1HiScoreLastsIntoANewStart() throws Exception {
        // Clearing the static field shows that the 300 read after restart comes from the record
        // store.
        field("hiscore").set(null, 0);
        restart();
        assertEquals(300, get("hiscore"));
    }

    @Test
    public void e1ExitFromTheTitleEndsTheMIDlet() throws Exception {
        // The previous test left the new MIDlet on its title, so this tests EXIT from scene 'T'.
        exit();
    }
}
