/*
 * Enables MultiDex before anything else loads. On creation it stores the app-wide resources and
 * context in static fields and forces several singletons and an initializer to run in a fixed
 * order.
 */
package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication
  extends AirBopApplication
{
  private static Resources resources;
  private static Context appContext;
  private a sharedInstance;
  
  @Override
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Must follow super.attachBaseContext because MultiDex needs the base context.
    MultiDex.install(this);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    sharedInstance = a.a;
    
    resources = getResources();
    appContext = getApplicationContext();
    
    // reading each holder's instance forces the singletons to be created at startup
    EagerSingleton eagerSingleton1 = EagerSingleton.Holder.INSTANCE;
    EagerSingleton eagerSingleton2 = EagerSingleton.Holder.INSTANCE;
    EagerSingleton eagerSingleton3 = EagerSingleton.Holder.INSTANCE;
    EagerSingleton eagerSingleton4 = EagerSingleton.Holder.INSTANCE;
    
    // Runs after the eager singletons and before the startup ones. A holder class initializes only
    // on its first read, so the repeated reads add nothing.
    AppInitializer.initialize();
    
    StartupSingleton startupSingleton1 = StartupSingleton.Holder.INSTANCE;
    StartupSingleton startupSingleton2 = StartupSingleton.Holder.INSTANCE;
  }
  
  /**
   * Returns null until onCreate has run.
   */
  static Context getAppContext()
  {
    return appContext;
  }
}
