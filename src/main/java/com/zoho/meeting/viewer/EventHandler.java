package com.zoho.meeting.viewer;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Main class that handles events generated via mouse/keyboard and sends them to the output servicer
 *
 */
public class EventHandler 
{
	/** Allocate enough space for key mappings */
	public static final HashMap WIN_KEY_MAP = new HashMap(130);
    
	/**
	 * Fails class loading with a RuntimeException when the mapping resource is missing or
	 * unreadable, so no EventHandler can exist without a key map.
	 */
	static
	{
	    // get key map stream
	    InputStream mappingStream = UI.class.getClassLoader().getResourceAsStream("resources/properties/win_key_mappings_viewer.properties");
	    if(mappingStream == null) {
	        throw new RuntimeException("Could not load key mappings!");
	    }
	    // Load the properties file for windows key map
	    Properties mappings = new java.util.Properties();
	    try {
	    	mappings.load(mappingStream);
	    	mappingStream.close();
	    } catch (IOException ioe) {
	        throw new RuntimeException("Could not load key mappings: " + ioe);
	    }
	    // Copy all mappings
	    WIN_KEY_MAP.putAll(mappings);
	}
	
	/** Logger */
	private final Logger logger;
	private JFrame frame;
	private JApplet applet;
	
	/** Java component we are listening to */
	private JComponent displayComponent;
	
	/** Output servicer instance for sending events */
	private OutputServicer outputServicer;
	
	/** Listeners and handlers */
	private MouseListener mouseListener;
	private MouseWheelHandler mouseWheelListener;
	private MouseMotionListener mouseMotionListener;
	private KeyListener keyListener;
	
	/** Listeners registered flag */
	private boolean listenersRegistered;
	
	/** Current state of the ALT and CTRL keys */
	private boolean altPressed;
	private boolean ctrlPressed;
	
	/** Operating System name */
    private String osName = "MAC";
    
    /** The root viewer frame */
    private Viewer viewer;
	
    /**
     * Creates the event handler associated with the given Java component
     * @param displayComponent the Java component the events are generated on
     * @param outputServicer the output servicer instance used to send events
     */
    public EventHandler(UI ui, JComponent displayComponent, OutputServicer outputServicer, Logger logger, Viewer viewer)
    {
    	// Upper-cased so the later prefix checks on "MAC" and "LINUX" ignore case.
    	osName = System.getProperty("os.name").toUpperCase();
    	
    	this.frame = ui; 
    	this.applet = ui.applet;
        this.displayComponent = displayComponent;
        this.outputServicer = outputServicer;
        this.logger = logger;
        this.viewer = viewer;
        
        this.altPressed = false;
        this.ctrlPressed = false;
        
        // Create listeners and handlers as needed
        this.mouseListener = new MouseListener();
        this.mouseMotionListener = new MouseMotionListener();
        this.mouseWheelListener = new MouseWheelHandler();
        this.keyListener = new KeyListener();
        this.listenersRegistered = false;
    }
    
    /* ----------------------- Public Methods ------------------------------ */
    
    public void handleAltKeyLocking(Component source) 
    {
        // Sends a synthetic ALT release only when an ALT press was recorded, so a second call, or
        // a call without a press, sends nothing.
        if (this.altPressed) {
            logger.log(Level.FINE, "Generating ALT key release event ...");
            // Create event
            KeyEvent ke = new KeyEvent(source, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED);
            // Consume and send event
            triggerKeyboardEvent(ke, false);
            // Cleared here as well because triggerKeyboardEvent updates altPressed only when
            // checkFocus succeeds.
            this.altPressed = false;
            logger.log(Level.FINE, "ALT key release event generated.");
        }
    }
    
    /**
     * Registers event listeners on the component
     */
    public void registerListeners()
    {
        // The flag makes registration idempotent, so repeated calls never add duplicate listeners,
        // which would send every event twice.
        if(!listenersRegistered) {
            displayComponent.addMouseListener(this.mouseListener);
            displayComponent.addMouseMotionListener(this.mouseMotionListener);
            displayComponent.addMouseWheelListener(this.mouseWheelListener);
            displayComponent.addKeyListener(this.keyListener);
            listenersRegistered = true;
        }
    }
    
    /**
     * Removes event listeners registered on the component
     */
    public void deregisterListeners()
    {
        // Removal happens only after registration, and the flag allows listeners to be registered
        // again later.
        if(listenersRegistered) {
            displayComponent.removeMouseListener(this.mouseListener);
            displayComponent.removeMouseMotionListener(this.mouseMotionListener);
            displayComponent.removeMouseWheelListener(this.mouseWheelListener);
            displayComponent.removeKeyListener(this.keyListener);
            listenersRegistered = false;
        }
    }
    
    /* ---------------------------- Private methods ---------------------------- */
    
    /**
     * Checks if the display panel or applet has focus
     * @return true if focus is there, false if not
     */
    private boolean checkFocus() 
    {
    	// Returns false only when the enclosing window is unfocused; otherwise it also moves focus
    	// to the display component, so key events reach it.
    	if (!viewer.isApplet()) {
            if(!frame.isFocused()) {
                return false;
            }
            if (!displayComponent.isFocusOwner()) {
                displayComponent.requestFocus();
            }
            return true;
		}
		else {
			// On Mac and Linux the applet's frame focus is not checked, so events are always
			// forwarded there.
			if (osName.startsWith("MAC") || osName.startsWith("LINUX")) {
				if (!displayComponent.isFocusOwner()) {
                    displayComponent.requestFocus();
                }
                return true;
			}	
			if (!JOptionPane.getFrameForComponent(applet).isFocused()) {
                return false;
            }
            if (!displayComponent.isFocusOwner()) {
                displayComponent.requestFocus();
            }
            return true;
		}
    }

    /* ----------------- Inner class for manipulating mouse motion events ------------------- */
    
    /**
    * Main Class that implements the callback operations for mouse motion
    *
    */
    private class MouseMotionListener extends MouseMotionAdapter
    {
        /**
         * Overridden method to handle mouse movements
         * @param me Mouse event passed with the mouse moved call
         */
        public void mouseMoved(MouseEvent me)
        {
            try {
            	if(checkFocus()) {
	                int x = me.getX();
	                // Add the mouse offset for correct positioning
	                x += DisplayComponent.getMouseOffset();
	                int y = me.getY();
	                long time = me.getWhen();
	                // Invoke output servicer
	                outputServicer.newMouseMovedEvent(x, y, time);
	                // Consume event
	                me.consume();
            	}
            } catch (Exception e) {
            	logger.log(Level.WARNING, "Exception while handling mouse moved event", e);
            }
        }
        
        /**
         * Overridden method to handle mouse drags
         * @param me Mouse event passed with the mouse dragged call
         */
        public void mouseDragged(MouseEvent me)
        {
            try {
            	if(checkFocus()) {
                    int x = me.getX();
                    x += DisplayComponent.getMouseOffset();
                    int y = me.getY();
                    int modifiers = me.getModifiers();
                    long time = me.getWhen();
	                logger.log(Level.FINEST, "Mouse dragged event: x: " + x + ", y: " + y + ", mask: " + modifiers  + ", time: " + time);
                    outputServicer.newMouseDraggedEvent(x, y, modifiers, time);
                    me.consume();
                }
            } catch (Exception e) {
            	logger.log(Level.WARNING, "Exception while handling mouse dragged event", e);
            }
        }
    }
    
    /* ----------------- Inner class for manipulating mouse events ------------------- */
    
    /**
     * Main Class that implements the callback operations for mouse events
     *
     */
    private class MouseListener extends MouseAdapter
    {
        /**
         * Overriden method to handle mouse pressed events
         * @param me Mouse event passed with the mouse pressed call
         */
        public void mousePressed(MouseEvent me)
        {
            try {
                if(checkFocus()) {
                    int x = me.getX();
                    x += DisplayComponent.getMouseOffset();
                    int y = me.getY();
                    // Translate modifiers
                    int modifiers = me.getModifiers();
                    // Only the exact mask BUTTON1+CTRL is remapped on a Mac; any extra modifier
                    // such as SHIFT leaves it unchanged.
                    modifiers = setTranslateModifiers(modifiers);
                    long time = me.getWhen();
                    logger.log(Level.FINE, "Mouse pressed event: x: " + x + ", y: " + y + ", mask: " + modifiers + ", time: " + time);
                    outputServicer.newMousePressedEvent(x, y, modifiers, time);
                    me.consume();
                }
            } catch (Exception e) {
            	logger.log(Level.WARNING, "Exception while handling mouse pressed event", e);
            }
        }
         
        /**
         * Overriden method to handle mouse released events
         * @param me Mouse event passed with the mouse released call
         */
        public void mouseReleased(MouseEvent me)
        {
            try {
                if(checkFocus()) {
                	int x = me.getX();
                    x += DisplayComponent.getMouseOffset();
                    int y = me.getY();
                    // Releases are sent without modifiers
                    int modifiers = 0;
                    long time = me.getWhen();
	                logger.log(Level.FINE, "Mouse released event: x: " + x + ", y: " + y + ", mask: " + modifiers + ", time: " + time);
                    outputServicer.newMouseReleasedEvent(x, y, modifiers, time);
                    me.consume();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while handling mouse released event", e);
            }
        }
        
        /**
         * Overridden method to handle mouse clicked events (which are generated when the mouse is press/released on the same spot)
         * @param me Mouse event passed with the mouse events
         */
        public void mouseClicked(MouseEvent me)
        {
            // Single clicks are not forwarded because press and release already carry them; only a
            // click count of exactly 2 sends a double-click.
            if(me.getClickCount() == 2) {
                try {
                    if(checkFocus()) {
                        int modifiers = me.getModifiers();
                        int x = me.getX();
                        x += DisplayComponent.getMouseOffset();
                        int y = me.getY();
                        long time = me.getWhen();
	                    logger.log(Level.FINE, "Mouse double-click event: x: " + x + ", y: " + y + ", mask: " + modifiers + ", time: " + time);
                        outputServicer.newMouseDoubleClickEvent(x, y, modifiers, time);
                    }
                } catch (Exception e) {
                	logger.log(Level.WARNING, "Exception while handling mouse double-click event", e);
                }
            }
            // Consumed for every click count, including clicks ignored when focus is missing.
            me.consume();
        }
        
        /**
         * Overridden method to check focus on the applet when the mouse enters that part
         * @param me Mouse event passed with the mouse entered call
         */
        public void mouseEntered(MouseEvent me)
        {
            checkFocus();
            me.consume();
        }
    
    }
    
    /**
     * Main class for hadnling mouse scroll events
     *
     */
    private class MouseWheelHandler implements MouseWheelListener 
    {
        /**
         * Overriden method to handle mouse scroll events
         * @param mwe Mouse wheel record passed with the mouse scrolled call
         */
        public void mouseWheelMoved(MouseWheelEvent mwe)
        {
            try {
                if(checkFocus()) {
                    // The sign is flipped because Java reports a negative rotation for upward
                    // scrolling; one notch up becomes +1 on the output.
                    int rotationCount = - (mwe.getWheelRotation()); // get the rotations (-ve means down, +ve means up)
                    long time = mwe.getWhen();
	                logger.log(Level.FINEST, "Mouse scroll event: rotations: " + rotationCount + ", time: " + time);
                    outputServicer.newMouseScrollEvent(rotationCount, time);
                    mwe.consume();
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while handling mouse scroll event", e);
            }
        }
    }
     
    /**
     * Translate the modifiers for Mac platforms:
     * Ctrl + left button is sent as the meta mask
     * @param modifier The incoming modifier value
     */
    private int setTranslateModifiers(int modifier) 
    {
    	// Check for OS and remap the masks as required
        if(InputServicer.isMac(logger) && (modifier == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK))) {
            modifier = InputEvent.META_MASK;
        }
        return modifier;
    }
     
    /**
     * Get the Windows key code corresponding to the Java key code in the given event and triggers the keyboard event
     * @param ke
     * @param pressed Flag to indicate if the event is a key press event
     */
    	private void triggerKeyboardEvent(KeyEvent ke, boolean pressed)
    	{
        	int extrakeys = 0;
            try {
                if(checkFocus()) {
                    int javaKeyCode = ke.getKeyCode();
                    // The ALT and CTRL state is updated before the table lookup, so it changes
                    // even when the key has no Windows mapping.
                    if (javaKeyCode == KeyEvent.VK_ALT)
                        altPressed = pressed;
                    if (javaKeyCode == KeyEvent.VK_CONTROL)
                        ctrlPressed = pressed;
                    extrakeys = setModifiersValue(ke, pressed);
                    // Lookup key code table
                    String winKeyCode = (String)EventHandler.WIN_KEY_MAP.get("" + javaKeyCode);
                    if(winKeyCode != null) {
                        // Strip of '0x' from key code representation and parse as hex
                        int code = Integer.parseInt(winKeyCode.substring(2), 16);
                        long time = ke.getWhen();
                        logger.log(Level.INFO, "Key event: code: " + code + ", pressed: " + pressed + ", time: " + time + " extrakeys: " + extrakeys);
                        outputServicer.newKeyEvent(code, pressed, time,extrakeys);
                    } else {
                        logger.log(Level.WARNING, "Could not find Windows key code for: " + javaKeyCode);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while handling keyboard event", e);
            }
            // Consumed even when focus is missing or the lookup fails, so unmapped keys never
            // reach other listeners.
            ke.consume();
        }
    
    
    /**
     * Class implementation of keyboard events
     *
     */
    private class KeyListener extends KeyAdapter
    {
        /**
         * Overridden method to handle key presses, map them to Windows key codes and turn into key event
         * @param ke Key event passed with key pressed call
         */
        public void keyPressed(KeyEvent ke)
        {
            // Consumed before forwarding; triggerKeyboardEvent consumes it again regardless of the
            // outcome.
            ke.consume();
            triggerKeyboardEvent(ke, true);
        }
        
        /**
         * Overridden method to handle key releases, map them to Windows key codes and turn into key event
         * @param ke Key event passed with key released call
         */
        public void keyReleased(KeyEvent ke)
        {
            triggerKeyboardEvent(ke, false);
        }
        
        /**
         * Overriden method to prevent 'detection' of multiple keys pressed
         * @param ke Key event passed with key typed call
         */
        public void keyTyped(KeyEvent ke)
        {
            // Typed events are swallowed because characters are already sent as key codes from
            // press and release.
            ke.consume();
        }
    }
    
    /**
     * Updates the modifier state on the output servicer and returns the extra key flags
     * (4 = ALT, 2 = CTRL, 1 = SHIFT)
     */
    private int setModifiersValue(KeyEvent ke,boolean pressed) {
    	int extrakeys=0;
         int modifier = ke.getModifiers();
         // Modifier masks above 11 (ALT 8 + CTRL 2 + SHIFT 1), or with the META bit 4, mean some
         // other bit is set, such as META or a mouse button, so no extra keys are reported.
         if (modifier > 11 || (modifier & InputEvent.META_MASK) != 0) {                
             return 0;
         } 
         // Peels mask bits from the highest down: a value of 10 (ALT+CTRL) leaves 2 after ALT,
         // then 0 after CTRL, giving extrakeys 4+2=6.
         if (modifier >= 8) {
             modifier= modifier-8;
             // On a release the first modifier found clears its servicer flag and returns 0, so
             // lower modifiers in the same mask keep their previous flags.
             if (!pressed){
             	outputServicer.altKeyPressed = false;
             	return 0;
             }
             else {
             	outputServicer.altKeyPressed = true;
             	extrakeys = extrakeys+4;
             }
         }
         // After ALT is removed the remainder is at most 3, so a value of 2 or more can only come
         // from the CTRL bit.
         if (modifier >= 2) {
             modifier= modifier-2;
             if (!pressed){
             	outputServicer.controlKeyPressed =  false;
             	return 0;
             }else {
             	outputServicer.controlKeyPressed =  true;
             	extrakeys = extrakeys+2;
             }
         } 
         // Only the SHIFT bit of 1 can remain at this point.
         if (modifier >= 1) {
             modifier= modifier-1;
             if (!pressed) {
             	outputServicer.shiftKeyPressed =  false;
             	return 0;
             }
             else {
             	outputServicer.shiftKeyPressed =  true;
             	extrakeys++;
             	}
         } 
         return extrakeys;
    }
}
