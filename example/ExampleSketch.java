/*
 * a circle drawn at the mouse position is coloured by the held mouse buttons and resized by the
 * wheel, while text reports frame rate, tick count, mouse travel, held keys and the last input
 * hook; update changes the counters and size once per tick, and draw only reads them and the
 * shared input fields of Sketch; the input hooks just record their own name, except that Escape
 * stops the loop and ends the process
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import com.github.norvadex.sketch.Sketch;

//a circle follows the mouse, takes the colour of the held buttons and grows with the wheel;
//held keys are listed, the last hook called is shown, and Escape stops the sketch and the program
public class ExampleSketch extends Sketch {
    /**
     * ticks counts update calls, moved is the mouse travel of the last tick and size is the
     * circle's diameter in pixels, kept at 10 or more
     */
    private int ticks = 0, moved = 0, size = 40;
    /**
     * written by the input hooks and read by draw
     */
    private String hook = "none";

    public static void main(String[] args) {
        ExampleSketch sketch = new ExampleSketch();
        sketch.setPreferredSize(new Dimension(640, 360));
        sketch.setTitle("Example sketch");
        sketch.start();
    }

    @Override
    public void setup() {
        // runs once the sketch has started, replacing the title that main set
        setTitle("Example sketch: Escape to quit");
    }

    @Override
    public void update() {
        ticks++;
        // city-block distance between this tick's and the previous tick's mouse position, so a
        // move from 10,20 to 30,40 gives 20 + 20 = 40
        moved = Math.abs(mouseX - prevmouseX) + Math.abs(mouseY - prevmouseY);
        // each wheel notch changes the diameter by 5, so a scroll of -2 takes 40 to 50, and a
        // scroll of 2 at size 12 gives max(10, 2) = 10
        size = Math.max(10, size - 5 * mouseScroll);
    }

    @Override
    public void draw(Graphics2D g) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());
        // each held button lifts one channel from 80 to 255, so left and right held together give
        // (255, 80, 255)
        g.setColor(new Color(leftMouseButton ? 255 : 80, middleMouseButton ? 255 : 80, rightMouseButton ? 255 : 80));
        g.fillOval(mouseX - size / 2, mouseY - size / 2, size, size);

        String held = "";
        // KEYS is indexed by key code, so each index doubles as the code passed to getKeyText
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i])
                held += KeyEvent.getKeyText(i) + " ";
        }
        g.setColor(Color.WHITE);
        g.drawString("FPS: " + getFPS() + "   ticks: " + ticks + "   moved last tick: " + moved, 10, 20);
        g.drawString("mouse: " + mouseX + ", " + mouseY + "   size (wheel): " + size, 10, 40);
        g.drawString("held keys: " + held, 10, 60);
        g.drawString("last hook: " + hook, 10, 80);
    }

    @Override
    public void keyDown(KeyEvent e) {
        hook = "keyDown " + KeyEvent.getKeyText(e.getKeyCode());
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // the loop is stopped first so the printed tick count can no longer change
            stop();
            System.out.println("stopped after " + ticks + " ticks");
            System.exit(0);
        }
    }

    @Override
    public void keyUp(KeyEvent e) {
        hook = "keyUp " + KeyEvent.getKeyText(e.getKeyCode());
    }

    @Override
    public void mouseDown(MouseEvent e) {
        hook = "mouseDown button " + e.getButton();
    }

    @Override
    public void mouseUp(MouseEvent e) {
        hook = "mouseUp button " + e.getButton();
    }

    @Override
    public void mouseWheel(MouseWheelEvent e) {
        hook = "mouseWheel " + e.getWheelRotation();
    }
}
