/*
 * checks Sketch against a real window, using Recorder to log every setup, update, draw and input
 * hook call as text in order; started builds and shows one sketch and waits for its first draw,
 * and tests then either wait for the expected log lines with waitFor or call the sketch's listener
 * methods directly on the test thread; the log is filled by the loop and input threads while the
 * test thread reads it; stopSketch stops the loop and disposes the window after each test
 */
package com.github.norvadex.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

//starts real sketches (AWT needs a display: run under xvfb-run) and hands input to the canvas's own listeners
public class SketchTest {
    //a sketch that records what its cycle and hooks saw, in order
    static class Recorder extends Sketch {
        /**
         * written by the loop thread and by whichever thread calls a hook, while the test thread
         * streams and searches it, and this list type lets it be read without
         * ConcurrentModificationException
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * set from setup, so tests can check the loop runs on its own thread and that thread has
         * ended after stop
         */
        volatile Thread loop;
        /**
         * a one-shot delay in milliseconds set by the test thread and cleared by the loop thread
         * after the next draw
         */
        volatile int lagOnDraw = 0;

        @Override
        public void setup() {
            loop = Thread.currentThread();
            seen.add("setup");
        }

        @Override
        public void update() {
            // one line per tick, such as "update scroll 2 at 5,5 from 5,5", so tests can search it
            // by substring
            seen.add("update scroll " + mouseScroll + " at " + mouseX + "," + mouseY + " from " + prevmouseX + "," + prevmouseY);
        }

        @Override
        public void draw(Graphics2D g) {
            seen.add("draw");
            g.setColor(Color.MAGENTA);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (lagOnDraw > 0) {
                try {
                    Thread.sleep(lagOnDraw);
                }
                catch (InterruptedException e) {
                }
                // reset so only one draw lags and later ticks run at normal pace
                lagOnDraw = 0;
            }
        }

        @Override
        public void keyDown(KeyEvent e) {
            seen.add("keyDown " + e.getKeyCode());
            // lets a test stop the sketch from inside a key hook, on the event thread
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                stop();
        }

        @Override
        public void keyUp(KeyEvent e) {
            seen.add("keyUp " + e.getKeyCode());
        }

        @Override
        public void mouseDown(MouseEvent e) {
            seen.add("mouseDown " + e.getButton());
        }

        @Override
        public void mouseUp(MouseEvent e) {
            seen.add("mouseUp " + e.getButton());
        }

        @Override
        public void mouseWheel(MouseWheelEvent e) {
            seen.add("mouseWheel " + e.getWheelRotation());
        }
    }

    @Rule
    public Timeout timeout = Timeout.seconds(10);

    private Recorder sketch;

    private Recorder started() {
        sketch = new Recorder();
        sketch.setPreferredSize(new Dimension(200, 100));
        sketch.setTitle("Test sketch");
        sketch.start();
        // a first draw means setup has run and a full cycle has happened before the test goes on
        waitFor(() -> sketch.seen.contains("draw"));
        return sketch;
    }

    private static void waitFor(BooleanSupplier condition) {
        // polls every 5 ms and fails with "timed out" once 5 seconds have passed
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                // an interrupt ends the wait as a test failure instead of being ignored
                throw new AssertionError(e);
            }
        }
    }

    private long updatesWith(String part) {
        // counts logged updates containing part; callers end part with a space so "scroll 2 " does
        // not also match "scroll 20"
        return sketch.seen.stream().filter(s -> s.startsWith("update") && s.contains(part)).count();
    }

    @After
    public void stopSketch() {
        // null only when no sketch was started
        if (sketch != null) {
            sketch.stop();
            // closes the frame so windows from earlier tests do not stay open
            SwingUtilities.getWindowAncestor(sketch).dispose();
        }
    }

    @Test
    public void startShowsCentredFixedFrameWithTitle() throws Exception {
        started();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(sketch);
        assertTrue(frame.isShowing());
        assertEquals("Test sketch", frame.getTitle());
        // the canvas takes the preferred size set in started
        assertEquals(new Dimension(200, 100), sketch.getSize());
        assertFalse(frame.isResizable());
        assertEquals(WindowConstants.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
        //the drawn canvas is shown at the screen's centre
        Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        Robot robot = new Robot();
        // the pixel at the screen's centre turns magenta only once the frame is centred and draw's
        // output is on screen
        waitFor(() -> robot.getPixelColor(centre.x, centre.y).equals(Color.MAGENTA));

        sketch.setTitle("Renamed");
        assertEquals("Renamed", frame.getTitle());
    }

    @Test
    public void loopRunsSetupOnceThenUpdatesCatchingUpAndShowsDraws() throws Exception {
        started();
        assertNotEquals(Thread.currentThread(), sketch.loop);
        // cleared so the later check shows setup does not run again
        sketch.seen.clear();
        sketch.lagOnDraw = 100;
        waitFor(() -> sketch.seen.size() > 50);
        assertFalse(sketch.seen.contains("setup"));
        //after 100 ms of lag, several updates run in a row before the next draw
        String all = String.join(";", sketch.seen).replaceAll("update[^;]*", "u");
        // three updates in a row just before a draw show the loop ran several updates to catch up
        // on the missed time
        assertTrue(all, all.contains("u;u;u;draw"));
        assertNotNull(sketch.getBufferStrategy());
    }

    @Test
    public void fpsCountsDrawsOfTheLastSecond() {
        started();
        // right after the first draw no second of draws has been counted yet
        assertEquals(0, sketch.getFPS());
        waitFor(() -> sketch.getFPS() > 0);
    }

    @Test
    public void mousePositionIsTakenEachTickWithPrevious() {
        started();
        // calls the listener directly on the test thread; the event's position is 10,20
        sketch.mouseMoved(new MouseEvent(sketch, MouseEvent.MOUSE_MOVED, 0, 0, 10, 20, 0, false));
        waitFor(() -> updatesWith("at 10,20") > 0);
        sketch.mouseDragged(new MouseEvent(sketch, MouseEvent.MOUSE_DRAGGED, 0, 0, 30, 40, 0, false));
        // the earlier position 10,20 must now show up as the previous one
        waitFor(() -> updatesWith("at 30,40 from 10,20") > 0);
    }

    @Test
    public void mouseButtonsAreHeldUntilReleased() {
        started();
        int[] buttons = { MouseEvent.BUTTON1, MouseEvent.BUTTON2, MouseEvent.BUTTON3 };
        for (int b : buttons) {
            // the last argument is the button, so each pass presses exactly one of the three
            sketch.mousePressed(new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, b));
            assertEquals(b == MouseEvent.BUTTON1, Sketch.leftMouseButton);
            assertEquals(b == MouseEvent.BUTTON2, Sketch.middleMouseButton);
            assertEquals(b == MouseEvent.BUTTON3, Sketch.rightMouseButton);
            assertTrue(sketch.seen.contains("mouseDown " + b));
            sketch.mouseReleased(new MouseEvent(sketch, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, b));
            // releasing the button clears every button flag
            assertFalse(Sketch.leftMouseButton || Sketch.middleMouseButton || Sketch.rightMouseButton);
            assertTrue(sketch.seen.contains("mouseUp " + b));
        }
    }

    @Test
    public void mouseScrollLastsOneTick() {
        started();
        // scroll amount 3, wheel rotation 2; the rotation is what the hook and mouseScroll report
        sketch.mouseWheelMoved(new MouseWheelEvent(sketch, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2));
        assertTrue(sketch.seen.contains("mouseWheel 2"));
        waitFor(() -> updatesWith("scroll 2 ") > 0);
        long before = updatesWith("scroll 0 ");
        // two more updates with no scroll after the scrolled one show the scroll was not carried
        // over
        waitFor(() -> updatesWith("scroll 0 ") > before + 1);
        assertEquals(1, updatesWith("scroll 2 "));
    }

    @Test
    public void keysAreHeldUntilReleasedAndLargeCodesOnlyReachHooks() {
        started();
        sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
        // the held state is stored at the key's code
        assertTrue(sketch.KEYS[KeyEvent.VK_A]);
        sketch.keyReleased(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
        assertFalse(sketch.KEYS[KeyEvent.VK_A]);

        // F13 has a much larger code than A; pressing and releasing it must not throw and must
        // still reach both hooks
        sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F13, KeyEvent.CHAR_UNDEFINED));
        sketch.keyReleased(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F13, KeyEvent.CHAR_UNDEFINED));
        assertTrue(sketch.seen.containsAll(List.of("keyDown " + KeyEvent.VK_A, "keyUp " + KeyEvent.VK_A,
                "keyDown " + KeyEvent.VK_F13, "keyUp " + KeyEvent.VK_F13)));
    }

    @Test
    public void stopReturnsOnceLoopHasEndedFromMainThreadAndKeyHook() throws Exception {
        started().stop();
        // stop has returned only after the loop thread ended
        assertFalse(sketch.loop.isAlive());
        int count = sketch.seen.size();
        Thread.sleep(100);
        // nothing is logged for 100 ms, so no further cycles run
        assertEquals(count, sketch.seen.size());
        // the first sketch is cleaned up here because the field is reused for the second
        stopSketch();

        Recorder viaHook = started();
        // delivered through dispatchEvent on the event thread, so keyDown calls stop from there
        EventQueue.invokeAndWait(() -> viaHook.dispatchEvent(
                new KeyEvent(viaHook, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        // invokeAndWait has returned, so stop called from the hook also waited for the loop to end
        assertFalse(viaHook.loop.isAlive());
    }
}
