/*
 * Runs a falling-face eraser game on a 120x120 off-screen image split into ten 12-pixel columns.
 * run loads the images, commands and saved best score, then requests a repaint every 100 ms until
 * the scene is 'E'. paint advances the game one step per call and draws it. Key handlers and
 * commandAction only set flags or the scene, and paint consumes them; all are synchronized with
 * paint. The scene goes from R to T after loading, from T or M to P on START, from P to M when a
 * face reaches the bottom row, and from T or M to E on EXIT.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SCanvas extends Canvas implements Runnable, CommandListener {

    private static Random rand = new Random();
    /**
     * 'R' keeps paint from drawing until run has built the images.
     */
    private static char scene = 'R';
    private static int score, hiscore;

    private static Image imgHuman;
    private static int chrX, movX, flgFire;
    private static int waitCnt;
    private static Image imgEnemy;
    /**
     * Per column, how many rows the face stack has grown; row 9 is the player's row.
     */
    private static int[] eneY = new int[10];
    private static Image imgTitle;
    private static Image imgOff;
    private static Graphics graOff;
    private static Command exit, start;

    public void run() {
        try {
            imgOff = Image.createImage(120,120);
            graOff = imgOff.getGraphics();
            imgHuman = Image.createImage("/hito.png");
            imgEnemy = Image.createImage("/kao.png");
            imgTitle = Image.createImage("/title.png");
            start = new Command("START", Command.SCREEN, 1);
            addCommand(start);
            exit = new Command("EXIT", Command.EXIT, 1);
            addCommand(exit);
            setCommandListener(this);
            scene = 'T';
            try {
                try {
                    // Opening without create fails when no store exists, which sends control to
                    // the catch below.
                    RecordStore rs = RecordStore.openRecordStore("eraser", false);
                    byte[] bf = rs.getRecord(1);
                    // The score is stored as two 7-bit halves: 200 is saved as 1 and 72, and read
                    // back as 128+72.
                    hiscore = (bf[0] << 7) + bf[1];
                    rs.closeRecordStore();
                } catch (Exception e) {
                    // No saved record yet: create one
                    RecordStore rs = RecordStore.openRecordStore("eraser", true);
                    byte[] bf = new byte[2];
                    bf[0] = (byte)0x00;
                    bf[1] = (byte)0x00;
                    // The first record added to a new store gets ID 1, which the later reads and
                    // setRecord use.
                    rs.addRecord(bf, 0, bf.length);
                    hiscore = 0;
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // Any exception here ends run, so the thread in eraser then destroys the app.
            while(true) {
                Thread.sleep(100);
                if (scene == 'E') return;
                repaint();
            }
        }catch (Exception e) {};
    }

    public synchronized void paint(Graphics g) {
        int xx = 0;
        String str;
        if (scene == 'R') return;
        if (scene == 'P') {
            waitCnt++;
            // Spawn delay in frames shrinks as the score grows: score 35 gives 7, and score 80 or
            // more gives 2.
            int waitPrm = (score < 80) ? 10-score/10 : 2;
            if (waitCnt >= waitPrm) {
                // The unsigned shift keeps the value non-negative, so the modulo yields a column
                // from 0 to 9; without a spawn, xx stays 0.
                xx = (rand.nextInt() >>> 1) % 10;
                eneY[xx]++;  waitCnt = 0;
            }
            if (movX != 0) {
                chrX += movX;
                // A move off either edge is undone, which keeps chrX within 0..9.
                if (chrX < 0 || chrX >= 10) chrX -= movX; 
                movX = 0;
            }
            if (flgFire != 0) {
                if (eneY[chrX] > 0) {
                    eneY[chrX]--;
                    graOff.setColor(0x000000);
                    // Blacks out from the row below the new stack top down to the bottom, erasing
                    // the removed face.
                    graOff.fillRect(chrX*12, (eneY[chrX]+1)*12, 12, 120);
                    score++;
                }
            }
            flgFire = 0;
            // This checks column xx, which is this frame's spawned column or otherwise 0.
            if (eneY[xx] >= 9) {
                scene = 'M';
                try {
                    // Reloads the stored best before comparing it with this score.
                    RecordStore rs = RecordStore.openRecordStore("eraser", true);
                    byte[] bf = rs.getRecord(1);
                    hiscore = (bf[0] << 7) + bf[1];
                    rs.closeRecordStore();
                } catch (RecordStoreException e1) {
                    e1.printStackTrace();
                }
                if (hiscore < score) {
                    hiscore = score;
                    try {
                        RecordStore rs = RecordStore.openRecordStore("eraser", true);
                        byte[] bf = new byte[2];
                        bf[0] = (byte)(hiscore >> 7);
                        bf[1] = (byte)(hiscore & 0x7F);
                        rs.setRecord(1, bf, 0, bf.length);
                        rs.closeRecordStore();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }
            }
            graOff.setColor(0x000000);
            // Clears the player row from one column left of the player to the right edge, which
            // removes the old sprite after a one-column move either way.
            graOff.fillRect((chrX-1)*12, 108, 120, 12);
            graOff.drawImage(imgHuman, chrX*12, 108, Graphics.LEFT | Graphics.TOP);
            graOff.drawImage(imgEnemy, xx*12, eneY[xx]*12, Graphics.LEFT | Graphics.TOP);
            // Clears the top strip so the score text is redrawn on black.
            graOff.fillRect(0, 0, 120, 12);
        }
        graOff.setColor(0x0000FF);
        if (scene == 'T') {
            graOff.setColor(0x000000);
            graOff.fillRect(0, 0, 120, 120);
            graOff.drawImage(imgTitle, 0, 20, Graphics.LEFT | Graphics.TOP);
            graOff.setColor(0xFFFF00);
            str = "HI-SCORE:" + Integer.toString(hiscore);
            graOff.drawString(str, 60, 80, Graphics.TOP | Graphics.HCENTER);
        } else {
            graOff.drawString("SCORE " + score , 2, 0, Graphics.TOP | Graphics.LEFT);
            if (scene == 'M') {
                str = "GAME OVER";
                graOff.setColor(0xFFFF00);
                // Four yellow copies offset by one pixel under the white text give it an outline.
                graOff.drawString(str, 61, 25, Graphics.TOP| Graphics.HCENTER);
                graOff.drawString(str, 59, 25, Graphics.TOP| Graphics.HCENTER);
                graOff.drawString(str, 60, 26, Graphics.TOP| Graphics.HCENTER);
                graOff.drawString(str, 60, 24, Graphics.TOP| Graphics.HCENTER);
                graOff.setColor(0xFFFFFF);
                graOff.drawString(str, 60, 25, Graphics.TOP| Graphics.HCENTER);
                str = "HI-SCORE:" + Integer.toString(hiscore);
                graOff.drawString(str, 60, 40, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Centres the 120x120 buffer on the screen.
        g.drawImage(imgOff, (getWidth()-120)>>1, (getHeight()-120)>>1, 
        Graphics.LEFT | Graphics.TOP);
    }

    protected synchronized void keyPressed(int keyCode) {
        // A first press is handled the same as a repeat.
        keyRepeated(keyCode);
    }

    protected synchronized void keyRepeated(int keyCode) {
        int act;
        // Input counts only while playing and before a pending fire is consumed; each paint
        // applies at most one move.
        if ((scene == 'P') && (flgFire == 0)) {
            act = getGameAction(keyCode);
            if (act == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                movX = -1;
            } else if (act == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                movX = 1;
            } else if (act == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                flgFire = 1;
            }
        }
    }

    public synchronized void commandAction(Command c, Displayable d) {
        // Commands act only on the title or game-over screen.
        if (scene != 'P' && scene != 'E') {
            if (c == exit) {
                scene = 'E';
            } else {
                graOff.setColor(0x000000);
                graOff.fillRect(0, 0, 120, 120);                
                score = 0;  chrX = 6;  movX = 0;  flgFire = 0;
                waitCnt = 0;
                for (int i = 0; i < 10; i++) eneY[i] = 0;
                scene = 'P';
            }
        }
    }
}
