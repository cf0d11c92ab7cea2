package com.github.norvadex.sketch;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferStrategy;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public abstract class Sketch extends Canvas implements Runnable, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
    private static final long serialVersionUID = -2770793298345931968L;

    private Thread THREAD;
    private JFrame FRAME;
    private String TITLE = "Sketch";
    private boolean RUNNING = false;

    private int FPS = 0;
    private int MOUSEX = 0;
    private int MOUSEY = 0;

    public static int mouseX = 0, mouseY = 0;
    public static int prevmouseX = 0, prevmouseY = 0;
    public static int mouseScroll = 0;

    //set mouse button states
    public static boolean leftMouseButton = false, middleMouseButton = false, rightMouseButton = false;

    //key down array
    public boolean[] KEYS = new boolean[255];

    public Sketch() {
        FRAME = new JFrame();
    }

    //allow access to set the title, as well as get the current FPS.
    public final void setTitle(String s) {
        TITLE = s;
        FRAME.setTitle(TITLE);
    }

    public final int getFPS() {
        return FPS;
    }

    //initialize the frame
    protected final synchronized void start() {
        //initialize frame with title then add component renderer to it
        FRAME.setTitle(TITLE);
        FRAME.add(this);
        FRAME.pack();

        //some helpful frame settings
        FRAME.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        FRAME.setLocationRelativeTo(null);
        FRAME.setResizable(false);
        FRAME.setVisible(true);

        //start animation thread
        RUNNING = true;
        // The loop starts before the listeners are added, so early input events may be missed;
        // setup runs on this new thread.
        THREAD = new Thread(this);
        THREAD.start();

        //initialize all mouse listeners... oh wait, we're doing that all in one class... genius
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);

        //reset all key states, then add key listener
        for (int i = 0; i < KEYS.length; i++) {
            KEYS[i] = false;
        }
        addKeyListener(this);
    }

    //stop thread
    protected final synchronized void stop() {
        RUNNING = false;
        try {
            THREAD.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //find out what's this thread's deal
    @Override
    public final void run() {
        long lastTime = System.nanoTime();
        long timer = System.currentTimeMillis();
        final double ns = 1_000_000_000.0 / 60.0;
        double delta = 0;
        int frames = 0;

        //start up
        setup();

        //main loop
        while (RUNNING) {
            //how much ''drift'' from 60fps have we observed
            long now = System.nanoTime();
            // ns is the length of one 60 Hz tick, about 16,666,667 ns, so delta counts elapsed
            // ticks; 50 ms of lag adds 3.0 and runs update three times before one draw.
            delta += (now - lastTime) / ns;
            lastTime = now;

            //if there's been enough drift,
            while (delta >= 1) {
                //update and fix deltatime.
                outer_update();

                //decrement
                delta -= 1;
            }

            //as long as we're running,
            outer_draw();


            frames++;
            // Moving timer forward by exactly 1000 rather than resetting it to now keeps the
            // one-second windows from drifting; FPS counts draws, not updates.
            if (System.currentTimeMillis() - timer > 1000) {
                timer += 1000;
                FPS = frames;
                frames = 0;
            }
        }
    }

    //update frame cycle then draw frame cycle
    private final void outer_update() {
        //update mouse location if available
        mouseX = MOUSEX;
        mouseY = MOUSEY;

        update();

        //after update, refresh previous mouse positions and scroll
        prevmouseX = mouseX;
        prevmouseY = mouseY;
        // Scroll is cleared once per tick, so update sees a wheel rotation only once; a rotation
        // that arrives between ticks is overwritten by the next one.
        mouseScroll = 0;
    }

    private final void outer_draw() {
        BufferStrategy bs = getBufferStrategy();
        // The first pass only creates the triple buffer and skips drawing; the strategy can exist
        // only once the canvas is displayable, which start ensures by packing the frame first.
        if (bs == null) {
            createBufferStrategy(3);
            return;
        }

        Graphics2D g = (Graphics2D) bs.getDrawGraphics();
        draw(g);
        g.dispose();

        bs.show();
    }

    //abstract methods for the final cycle
    public abstract void setup();

    public abstract void update();

    public abstract void draw(Graphics2D g);

    @Override
    public final void keyTyped(KeyEvent e) {
        //nothing for now
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        int kc = e.getKeyCode();
        // The range check drops key codes of 255 and above, which would overflow KEYS.
        if (kc >= 0 && kc < KEYS.length)
            KEYS[kc] = true;
        keyDown(e);
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        int kc = e.getKeyCode();
        if (kc >= 0 && kc < KEYS.length)
            KEYS[kc] = false;
        keyUp(e);
    }

    public void keyDown(KeyEvent e) {

    }

    public void keyUp(KeyEvent e) {

    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        MOUSEX = e.getX();
        MOUSEY = e.getY();
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        MOUSEX = e.getX();
        MOUSEY = e.getY();
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        mouseScroll = e.getWheelRotation();
        mouseWheel(e);
    }

    public void mouseWheel(MouseWheelEvent e) {

    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        //nothing for now
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                leftMouseButton = true;
                break;

            case MouseEvent.BUTTON2:
                middleMouseButton = true;
                break;

            case MouseEvent.BUTTON3:
                rightMouseButton = true;
                break;
        }
        mouseDown(e);
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                leftMouseButton = false;
                break;

            case MouseEvent.BUTTON2:
                middleMouseButton = false;
                break;

            case MouseEvent.BUTTON3:
                rightMouseButton = false;
                break;
        }
        mouseUp(e);
    }

    public void mouseDown(MouseEvent e) {

    }

    public void mouseUp(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }
}
