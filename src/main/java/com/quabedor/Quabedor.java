package com.quabedor;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.QuabedorController;

/**
 * MIDlet entry point; static accessors reach the single live instance stored by the constructor,
 * so they must not be called before it runs.
 */
public class Quabedor extends MIDlet {
   private static Quabedor instance;

   private QuabedorController core;
   private static String model = "";
   private static String manufacturer = "";

   public Quabedor() {
      super();

      instance = this;

      /* Create a new business logic object */
      this.core = new QuabedorController(this);

      // Device identity is fixed here rather than read from system properties, so getManufacturer
      // and getModel always report these values.
      manufacturer = "Nokia";
      model = "6630";
   }
   
   public static MIDlet getInstance() {
      return instance;
   }
   
   public static void quitApp() {
      if (instance.core != null) {
         instance.core.quit();
      } /* if */
   } /* quitApp */
   
   public static String getVersion() {
      return instance.getAppProperty("MIDlet-Version");
   }

   public static String getManufacturer() {
      return manufacturer;
   }
   
   public static void exitApp() {
      try {
         if (Quabedor.instance != null) {
            Quabedor.instance.destroyApp(true);
            Quabedor.instance.notifyDestroyed();
         } /* if */

      }
      catch (MIDletStateChangeException ex) {}
      
   } /* exitApp */

   public static String getModel() {
      return model;
   }

   /**
    * start initialises the app on the first start; on a start after pauseApp (resuming set) it
    * only clears the flag, wakes the connection and shows the canvas again.
    */
   protected void startApp() {
      if (this.core != null) {
         this.core.start();
      }
   }

   protected void pauseApp() {
      if (this.core != null) {
         this.core.setResuming(true);
      } /* if */
   } /* pauseApp */

   /**
    * Called from exitApp before notifyDestroyed, so the server is pinged on every exit
    * path that uses it.
    */
   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      this.core.sendPing();
   }
}
