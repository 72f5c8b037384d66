/*
 * Turns the untyped option objects that arrive through the UTS bridge into typed option classes,
 * then calls the matching media module function. registerUTSMethod installs one handler under the
 * module name "_uni-media". For each call, the handler matches the numeric method id, checks that
 * exactly one argument arrived, builds the typed options with the matching create function, and
 * calls the module function with them. Each create function copies plain fields by key with casts.
 * For the success, fail and complete keys it produces a Kotlin function and caches it on the
 * callback object with setFnJS, so the same callback object yields the same function on later
 * conversions. The only state shared between calls is that cache on the callback objects.
 */
package uts.sdk.modules.DCloudUniMedia

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has no instance state; everything lives in the companion object, so callers use the class name
 * and never create an instance.
 */
class UniUTSMethodRegister {
  companion object {
    /**
     * Builds ChooseFileOptions in constructor order: count, type, extension, sizeType, sourceType,
     * then the three callbacks. sizeType is passed through uncast, so any value type reaches the
     * constructor. The other plain fields are cast to nullable types, so a null value is accepted
     * but a value of the wrong type throws at the cast.
     */
    fun createUTSChooseFileOptions(options: UTSJSONObject): ChooseFileOptions {
      return ChooseFileOptions(
          options.get("count") as Number?,
          options.get("type") as String?,
          options.get("extension") as UTSArray<String>?,
          options.get("sizeType"),
          options.get("sourceType") as UTSArray<String>?,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // getFnJS returns the function cached on this callback object by an earlier
              // conversion. If one exists it is reused, so converting the same callback object
              // twice yields the same function instance.
              var fnJS = (options["success"] as UTSCallback<ChooseFileSuccess>).getFnJS()
              // This is the first conversion of this callback object. A wrapper is built and
              // stored with setFnJS so that later conversions take the branch above.
              if (fnJS == null) {
                 // The wrapper looks up options["success"] each time it runs instead of capturing
                 // the callback object once. A result passed to it is forwarded to that callback's
                 // invoke.
                 fnJS = fun(result: ChooseFileSuccess){
                    (options["success"] as UTSCallback<ChooseFileSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<ChooseFileSuccess>).setFnJS(fnJS)
              }
              // The cast checks only that the cached value is a function of one argument. Generic
              // parameter types are erased, so the ChooseFileSuccess parameter type is not
              // verified here.
              fnJS as (success: ChooseFileSuccess) -> Unit
              } else {
                 // When the key is absent or its value is null, the callback parameter is null, so
                 // the module function receives no success handler.
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same cache-or-wrap pattern as success. The wrapper forwards an IMediaError to the
              // fail callback's invoke.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // The complete callback is typed with Any, so its wrapper forwards whatever value it
              // receives without narrowing.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               // As with success and fail, the cast to a one-argument function does not check the
               // parameter type.
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * Converts the nested crop object. width and height are cast to non-null Number, so a null
     * value or a non-number throws; quality and resize may be null.
     */
    fun createUTSChooseImageCropOptions(options: UTSJSONObject): ChooseImageCropOptions {
      return ChooseImageCropOptions(
          options.get("width") as Number,
          options.get("height") as Number,
          options.get("quality") as Number?,
          options.get("resize") as Boolean?,
      )
    }

    /**
     * Builds ChooseImageOptions from pageOrientation, albumMode, count, sizeType, sourceType,
     * extension, crop and the three callbacks. Unlike the file variant, sizeType here is cast to a
     * string array.
     */
    fun createUTSChooseImageOptions(options: UTSJSONObject): ChooseImageOptions {
      return ChooseImageOptions(
          options.get("pageOrientation") as String?,
          options.get("albumMode") as String?,
          options.get("count") as Number?,
          options.get("sizeType") as UTSArray<String>?,
          options.get("sourceType") as UTSArray<String>?,
          options.get("extension") as UTSArray<String>?,
          if (options.hasOwnProperty("crop") && options.get("crop") != null) {
              // A crop value that is present and non-null must be a UTSJSONObject. Its conversion
              // runs before any callback below is wrapped, so a bad crop object throws before
              // those callbacks get a cached function.
              createUTSChooseImageCropOptions(options.get("crop") as UTSJSONObject)
          } else {
              null
          }
          ,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The same caching scheme as in the file options, now typed with ChooseImageSuccess.
              // A callback object first converted here keeps this wrapper for later conversions.
              var fnJS = (options["success"] as UTSCallback<ChooseImageSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: ChooseImageSuccess){
                    (options["success"] as UTSCallback<ChooseImageSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<ChooseImageSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: ChooseImageSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // The fail handler is typed with IMediaError, as in every create function in this
              // object.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // complete wraps its callback exactly as in createUTSChooseFileOptions.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * Builds ChooseVideoOptions from pageOrientation, albumMode, sourceType, compressed,
     * maxDuration, camera and extension, then the three callbacks. Every plain field is nullable,
     * so an options object with only callbacks still converts.
     */
    fun createUTSChooseVideoOptions(options: UTSJSONObject): ChooseVideoOptions {
      return ChooseVideoOptions(
          options.get("pageOrientation") as String?,
          options.get("albumMode") as String?,
          options.get("sourceType") as UTSArray<String>?,
          options.get("compressed") as Boolean?,
          options.get("maxDuration") as Number?,
          options.get("camera") as String?,
          options.get("extension") as UTSArray<String>?,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper forwards ChooseVideoSuccess results; caching through getFnJS
              // and setFnJS works as above.
              var fnJS = (options["success"] as UTSCallback<ChooseVideoSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: ChooseVideoSuccess){
                    (options["success"] as UTSCallback<ChooseVideoSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<ChooseVideoSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: ChooseVideoSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // The fail conversion is identical to the other factories, so the same IMediaError
              // callback object can be shared across operations.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // complete uses the Any-typed wrapper shared by all factories here.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * src is cast to non-null String, so a compressImage call without a string src throws during
     * conversion, before any callback is wrapped. width and height are read as strings, while
     * compressedWidth and compressedHeight are read as numbers.
     */
    fun createUTSCompressImageOptions(options: UTSJSONObject): CompressImageOptions {
      return CompressImageOptions(
          options.get("src") as String,
          options.get("quality") as Number?,
          options.get("rotate") as Number?,
          options.get("width") as String?,
          options.get("height") as String?,
          options.get("compressedHeight") as Number?,
          options.get("compressedWidth") as Number?,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper is typed with CompressImageSuccess; caching works as in the
              // other factories.
              var fnJS = (options["success"] as UTSCallback<CompressImageSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: CompressImageSuccess){
                    (options["success"] as UTSCallback<CompressImageSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<CompressImageSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: CompressImageSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same fail handling, with IMediaError as the parameter type.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // Same complete handling.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * src is required as a non-null String. quality is read as a string here, unlike the numeric
     * quality of image compression; bitrate, fps and resolution are nullable numbers.
     */
    fun createUTSCompressVideoOptions(options: UTSJSONObject): CompressVideoOptions {
      return CompressVideoOptions(
          options.get("src") as String,
          options.get("quality") as String?,
          options.get("bitrate") as Number?,
          options.get("fps") as Number?,
          options.get("resolution") as Number?,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper is typed with CompressVideoSuccess.
              var fnJS = (options["success"] as UTSCallback<CompressVideoSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: CompressVideoSuccess){
                    (options["success"] as UTSCallback<CompressVideoSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<CompressVideoSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: CompressVideoSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same fail handling.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // Same complete handling.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * Only src plus the three callbacks. src must be a non-null String or the cast throws.
     */
    fun createUTSGetImageInfoOptions(options: UTSJSONObject): GetImageInfoOptions {
      return GetImageInfoOptions(
          options.get("src") as String,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper is typed with GetImageInfoSuccess.
              var fnJS = (options["success"] as UTSCallback<GetImageInfoSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: GetImageInfoSuccess){
                    (options["success"] as UTSCallback<GetImageInfoSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<GetImageInfoSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: GetImageInfoSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same fail handling.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // Same complete handling.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * Mirrors the image-info conversion: a required string src plus the three callbacks.
     */
    fun createUTSGetVideoInfoOptions(options: UTSJSONObject): GetVideoInfoOptions {
      return GetVideoInfoOptions(
          options.get("src") as String,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper is typed with GetVideoInfoSuccess.
              var fnJS = (options["success"] as UTSCallback<GetVideoInfoSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: GetVideoInfoSuccess){
                    (options["success"] as UTSCallback<GetVideoInfoSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<GetVideoInfoSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: GetVideoInfoSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same fail handling.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // Same complete handling.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * filePath is the single required field and must be a non-null String.
     */
    fun createUTSSaveImageToPhotosAlbumOptions(options: UTSJSONObject): SaveImageToPhotosAlbumOptions {
      return SaveImageToPhotosAlbumOptions(
          options.get("filePath") as String,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper is typed with SaveImageToPhotosAlbumSuccess.
              var fnJS = (options["success"] as UTSCallback<SaveImageToPhotosAlbumSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: SaveImageToPhotosAlbumSuccess){
                    (options["success"] as UTSCallback<SaveImageToPhotosAlbumSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<SaveImageToPhotosAlbumSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: SaveImageToPhotosAlbumSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same fail handling.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // Same complete handling.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * Same shape as the image-saving conversion: a required string filePath plus the three
     * callbacks.
     */
    fun createUTSSaveVideoToPhotosAlbumOptions(options: UTSJSONObject): SaveVideoToPhotosAlbumOptions {
      return SaveVideoToPhotosAlbumOptions(
          options.get("filePath") as String,
          if (options.hasOwnProperty("success") && options.get("success") != null) {
              // The success wrapper is typed with SaveVideoToPhotosAlbumSuccess.
              var fnJS = (options["success"] as UTSCallback<SaveVideoToPhotosAlbumSuccess>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(result: SaveVideoToPhotosAlbumSuccess){
                    (options["success"] as UTSCallback<SaveVideoToPhotosAlbumSuccess>).invoke(result)
                 }
                 (options["success"] as UTSCallback<SaveVideoToPhotosAlbumSuccess>).setFnJS(fnJS)
              }
              fnJS as (success: SaveVideoToPhotosAlbumSuccess) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("fail") && options.get("fail") != null) {
              // Same fail handling.
              var fnJS = (options["fail"] as UTSCallback<IMediaError>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(e: IMediaError){
                    (options["fail"] as UTSCallback<IMediaError>).invoke(e)
                 }
                 (options["fail"] as UTSCallback<IMediaError>).setFnJS(fnJS)
              }
              fnJS as (fail: IMediaError) -> Unit
              } else {
                 null
              }
          ,
          if (options.hasOwnProperty("complete") && options.get("complete") != null) {
              // Same complete handling.
              var fnJS = (options["complete"] as UTSCallback<Any>).getFnJS()
              if (fnJS == null) {
                 fnJS = fun(res: Any){
                    (options["complete"] as UTSCallback<Any>).invoke(res)
                 }
                 (options["complete"] as UTSCallback<Any>).setFnJS(fnJS)
              }
               fnJS as (complete: Any) -> Unit
              } else {
               null
              }
          ,
      )
    }

    /**
     * Registers one handler for the whole module; each invocation receives a numeric methodId and
     * the raw argument array. Calling this again repeats the registerUTSMethod call with a new
     * handler that behaves the same.
     */
    public fun registerUTSMethod() {
      // Each method id maps to one module function taking a single options object
      UTSBridge.registerUTSMethod("_uni-media", fun(methodId: Number, args: Array<Any?>) {
        // Ids are tested in order from 0 to 8, and the first match returns. Id 0 routes to
        // chooseImage.
        if (numberEquals(methodId, 0)) {
          // Every method takes exactly one options object. For example, two arguments throw
          // "chooseImage parameters length error, got 2 parameters", and no conversion or call
          // happens.
          if (args.size != 1) {
            throw UTSError("chooseImage parameters length error, got " + args.size + " parameters")
          }
          // args[0] must be a UTSJSONObject or the cast throws. Conversion finishes before
          // chooseImage is called, so a conversion error means the module function never runs.
          chooseImage(createUTSChooseImageOptions(args[0] as UTSJSONObject))
          // The return keeps a handled call from falling through to the not-found error at the
          // end.
          return
        }
        // Id 1 routes to chooseFile, which uses the file options where sizeType is left uncast.
        if (numberEquals(methodId, 1)) {
          if (args.size != 1) {
            throw UTSError("chooseFile parameters length error, got " + args.size + " parameters")
          }
          chooseFile(createUTSChooseFileOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 2 routes to getImageInfo.
        if (numberEquals(methodId, 2)) {
          if (args.size != 1) {
            throw UTSError("getImageInfo parameters length error, got " + args.size + " parameters")
          }
          getImageInfo(createUTSGetImageInfoOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 3 routes to saveImageToPhotosAlbum.
        if (numberEquals(methodId, 3)) {
          if (args.size != 1) {
            throw UTSError("saveImageToPhotosAlbum parameters length error, got " + args.size + " parameters")
          }
          saveImageToPhotosAlbum(createUTSSaveImageToPhotosAlbumOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 4 routes to compressImage.
        if (numberEquals(methodId, 4)) {
          if (args.size != 1) {
            throw UTSError("compressImage parameters length error, got " + args.size + " parameters")
          }
          compressImage(createUTSCompressImageOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 5 routes to chooseVideo. The ids do not follow the order of the create functions
        // above.
        if (numberEquals(methodId, 5)) {
          if (args.size != 1) {
            throw UTSError("chooseVideo parameters length error, got " + args.size + " parameters")
          }
          chooseVideo(createUTSChooseVideoOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 6 routes to getVideoInfo.
        if (numberEquals(methodId, 6)) {
          if (args.size != 1) {
            throw UTSError("getVideoInfo parameters length error, got " + args.size + " parameters")
          }
          getVideoInfo(createUTSGetVideoInfoOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 7 routes to saveVideoToPhotosAlbum.
        if (numberEquals(methodId, 7)) {
          if (args.size != 1) {
            throw UTSError("saveVideoToPhotosAlbum parameters length error, got " + args.size + " parameters")
          }
          saveVideoToPhotosAlbum(createUTSSaveVideoToPhotosAlbumOptions(args[0] as UTSJSONObject))
          return
        }
        // Id 8 routes to compressVideo, the last known id.
        if (numberEquals(methodId, 8)) {
          if (args.size != 1) {
            throw UTSError("compressVideo parameters length error, got " + args.size + " parameters")
          }
          compressVideo(createUTSCompressVideoOptions(args[0] as UTSJSONObject))
          return
        }
        // Reached only when no id from 0 to 8 matched. For example, id 9 throws "methodId 9 not
        // found in module _uni-media", with the id formatted in base 10.
        throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-media")
      })
    }
  }
}
