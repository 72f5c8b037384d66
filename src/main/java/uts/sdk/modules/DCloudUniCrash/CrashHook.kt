/*
 * Installs native and Java crash capture when the application starts, then retries sending an
 * uncaught exception caught earlier. It creates the uni-crash/c folder under the cache directory
 * and gives NativeCrashManager the cache root and a mode before either handler is installed. Each
 * step is wrapped separately, so one failure does not stop the rest.
 */
package uts.sdk.modules.DCloudUniCrash

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroidHookProxy
import java.io.File

open class CrashHook: UTSAndroidHookProxy {
    override fun onCreate(application: Application) {
        NativeCrashManager.markAppStart()
        val dirFile = File(application.cacheDir,"uni-crash/c")
        dirFile.mkdirs()
        NativeCrashManager.setCrashRootPath(application.cacheDir.absolutePath)
        NativeCrashManager.setUvMode(3)
        try{ // 尝试初始化Native Crash
            NativeCrashManager.initNativeCrash(application,dirFile.absolutePath)
        }catch(e:Throwable){
            //init failed
        }
        
        try{ // 尝试初始化Java Crash
            NativeCrashManager.installJavaCrashHandler(application)
        }catch(e:Throwable){
            //init failed
        }
        try{ // 尝试补传一次捕获到的Java未捕获异常
            // Runs one second later on the main thread, and uploads only if crash reporting is
            // enabled for the app.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    if(NativeCrashManager.isAppCrashReportEnabled(application)){
                        NativeCrashManager.uploadUncaughtException(application)
                    }
                }catch(e:Throwable){
                    //upload failed
                }
            },1000)
        }catch(e:Throwable){
        }
    }
}
