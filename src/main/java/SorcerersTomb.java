/*
 * MIDlet entry point. startApp creates the game canvas, makes it the current screen, requests
 * garbage collection, then calls startGameThread; any exception is printed with its stack trace.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SorcerersTomb extends MIDlet {
  Display display = Display.getDisplay(this);
  GameCanvas canvas;
  
  public final void startApp() {
    try {
      canvas = new GameCanvas(this);
      
      display.setCurrent(canvas);
      
      System.gc();
      
      canvas.startGameThread();
    }
    catch(Exception e) {
        System.out.println("EXCEPTION01:" + e);
        e.printStackTrace();
    }
  }
  
  public final void pauseApp() {
  }
  
  public final void destroyApp(boolean unconditional) {
  }
}
