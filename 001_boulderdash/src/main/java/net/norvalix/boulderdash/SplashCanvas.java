package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the logo panel by panel, then the credits, and finally wakes the MIDlet thread to
 * move to the next screen.
 */
public final class SplashCanvas extends FullCanvas
        implements Runnable, Lifecycle {

    private volatile boolean running;
    private MIDlet midlet;
    private Display display;
    private Image logo = null;
    private int logoWidth;
    private int panelHeight;
    private int panelTop;
    private volatile boolean keyHeld = false;
    private boolean loading = true;
    private boolean showingCredits = false;
    private boolean blank = false;
    private Strings text = null;

    /**
     * Each refresh forces a synchronous paint, so the loading text appears before Strings is
     * loaded, and again once it has loaded.
     */
    public void init(MIDlet m) {
        midlet = m;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // loading screen
        refresh();
        refresh();
        text = Strings.getInstance();
        refresh();
        loading = false;
    }

    public void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        // Painter.graphics is only set inside paint, so wait for one paint before drawing
        // off-screen.
        while (null == Painter.graphics) {
            refresh();
            Thread.yield();
        }
        running = true;
        try {
            logo = Image.createImage("/images/ic_fss.png");
            logoWidth = logo.getWidth();
            panelHeight = 0;
            panelTop = 60;
            waitMillis(2000);   // show the logo
            waitWhileKeyHeld();
            showPanel(62);
            waitMillis(2000);   // show credits #1
            waitWhileKeyHeld();
            // The second panel takes the rest of the logo height, so the last part comes into
            // view.
            showPanel(logo.getHeight() - panelTop);
            waitMillis(2000);   // show credits #2
            waitWhileKeyHeld();
            showCredits();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // next screen
        logo = null;
        // Releases the MIDlet run loop waiting on this lock so it advances past the splash.
        synchronized (BoulderDashMIDlet.lock) {
            BoulderDashMIDlet.lock.notifyAll();
        }
    }

    private void showPanel(int height) {
        panelHeight = height;
        refresh();
        panelTop += panelHeight;
    }

    //
    // blocks the calling thread for specified milliseconds
    // or until the user hits any key
    //
    private void waitMillis(long millis) {
        // Counts down in 100 ms steps, so the wait ends early within about 100 ms of a key press.
        while ((millis > 0) && (!keyHeld)) {
            try {
                millis -= 100;
                Thread.sleep(100);
            } catch (InterruptedException iex) {
            }
        }
    }

    //
    // blocks the caller thread while any key is held
    //
    private void waitWhileKeyHeld() {
        while (keyHeld) {
            Thread.yield();
        }
    }

    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        Painter.setGraphics(g);

        // clear screen
        if ((!showingCredits) && (!blank)) {
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 128, 129);
            g.fillRect(0, 0, 128, 129);
        }

        if (loading) {
            g.setColor(0);
            String str = "LOADING";
            if (null != text) {
                // Falls back to the built-in "LOADING" text until Strings has loaded.
                str = text.getString(20);
            }
            g.drawString(str, 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            if (!showingCredits && (null != logo)) {
                // The clip is a band panelHeight pixels tall centred on row 64, so a zero height
                // shows none of the logo.
                g.setClip(0, 64 - panelHeight / 2, 128, panelHeight);
                g.drawImage(logo, 64, 64 - panelHeight / 2 - panelTop, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // turn on backlight
        Painter.setBacklight();
    }

    public void keyPressed(int keyCode) {
        keyHeld = true;
    }

    public void keyReleased(int keyCode) {
        keyHeld = false;
    }

    private void showCredits() {
        showingCredits = true;
        // create temp text buffer
        try {
            String[] credits = {
                text.getString(131),
                text.getString(132),
                text.getString(133),
                text.getString(134),
                text.getString(135),
                text.getString(136),
                text.getString(137),
                text.getString(138),
                text.getString(139),
                text.getString(140),
                text.getString(141),
                text.getString(142),
                text.getString(143)
            };
            // Each credit line takes 7 pixels; 13 lines give an image 91 pixels tall.
            Image img = Image.createImage(128, credits.length * 7);
            Graphics g = img.getGraphics();
            // fill image
            g.setColor(0);
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            // flush strings
            int dy = 0;
            for (int i = 0; i < credits.length; i++) {
                String str = credits[i];
                if (null != str) {
                    Painter.drawParagraphAt(g, str, 0, true, dy);
                }
                dy += 7;
            }
            // show
            Painter.setColor(0);
            Painter.setClip(0, 0, 128, 128);
            Painter.fillRect(0, 0, 128, 128);
            Painter.setClip(0, 0, 128, 127);
            Painter.drawImage(img, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            refresh();
            waitMillis(4000);   // show the credits
            waitWhileKeyHeld();
        } catch (Exception e) {
        }
        // Clears any key still marked as held, since a release may have been missed during the
        // blocking draw.
        keyHeld = false;
        showingCredits = false;
    }
}
