/*
 * Entry point for the application. It stores itself in the static instance, creates one GameCanvas
 * at construction, and shows that canvas each time startApp runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet
{
   private static GameCanvas canvas;
   static iApp instance = null;

   public iApp()
   {
      instance = this;
      Display.getDisplay(this);
      canvas = new GameCanvas(this);
   }

   protected void pauseApp()
   {
   }

   protected void startApp()
   {
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void destroyApp(boolean unconditional)
   {
      notifyDestroyed();
   }
}
