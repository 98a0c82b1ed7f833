/*
 * Keeps one lazily created TrackerHub per process. It forwards attach, setLanguage and trackEvent
 * to each listener in order and stores a region string.
 */
package app.startup;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import app.milafen.TrackerBridge;

/**
 * Forwards each TrackerBridge call to every listener in the list, in list order. With no listeners
 * each call does nothing.
 */
public class TrackerHub implements TrackerBridge {
   /**
    * The constructor is protected, so instances come only from getInstance or from subclasses.
    */
   protected TrackerHub() {
   }

   /**
    * Synchronized so that concurrent first calls create only one instance.
    */
   public static synchronized TrackerHub getInstance() {
      if(instance == null) {
         instance = new TrackerHub();
      }

      return instance;
   }

   @Override
   public void attach(Application application, Context context) {
      // Iteration uses the list's iterator, so adding or removing listeners during a forwarded
      // call throws ConcurrentModificationException.
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         TrackerBridge bridge = (TrackerBridge)it.next();
         bridge.attach(application, context);
      }

   }

   /**
    * flush does nothing in this class, although onAppCreate calls it before attach.
    */
   public void flush() {
   }

   @Override
   public void setLanguage(String lang) {
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         TrackerBridge bridge = (TrackerBridge)it.next();
         bridge.setLanguage(lang);
      }

   }

   @Override
   public void trackEvent(String id, String trackEventCategory, double bonus, String description) {
      Iterator it = this.listeners.iterator();

      while(it.hasNext()) {
         TrackerBridge bridge = (TrackerBridge)it.next();
         bridge.trackEvent(id, trackEventCategory, bonus, description);
      }

   }

   /**
    * Region of the configured shop settings.
    */
   public void setRegion(String region) {
      this.region = region;
   }

   private static TrackerHub instance = null;
   private String region;
   /**
    * The list is created empty and is final, so the hub keeps the same list for its whole life.
    */
   private final ArrayList<TrackerBridge> listeners = new ArrayList<>();
}
