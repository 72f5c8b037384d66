/*
 * Routes every call that UTSBridge delivers for the module "_uni-form" to one of four classes:
 * NativeInputView, UniInputElement, NativeTextareaView and UniTextareaElement. registerUTSMethod
 * hands the bridge a single function. Each call to that function tests a numeric methodId against
 * the ids 0 through 116 in order, checks the argument count where the branch does so, casts the
 * arguments by position and then invokes the matching constructor, method or property. For every
 * instance call, args[0] is the receiver object; ids 0 and 59 build new views instead. The
 * dispatcher keeps no state between calls, so each call stands alone.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import java.lang.ref.WeakReference

/**
 * The class has no instance members; its companion's registration function is its only behavior.
 */
public open class UniUTSMethodRegister {
    companion object {
        /**
         * Each call builds a new dispatcher and passes it to UTSBridge under the module name
         * "_uni-form". The dispatcher captures nothing, so every copy it registers behaves
         * identically.
         */
        fun registerUTSMethod() {
            // The dispatcher is written as an anonymous function rather than a lambda, so each
            // plain `return` below leaves the dispatcher itself. The result can be a forwarded
            // value, Unit after a void call, or true after a property write; errors surface as
            // UTSError or as a failed cast.
            UTSBridge.registerUTSMethod("_uni-form", fun(methodId: Number, args: Array<Any?>): Any? {
                // Constructor branch: args carries no receiver here, so its length-error message
                // reports args.size itself. Every instance branch below reports args.size minus
                // one instead.
                if (methodId.numberEquals(0)) {
                    // The constructor needs all 25 values. For example, 24 values produce "got 24
                    // parameters", with nothing subtracted.
                    if (args.size != 25) {
                        throw UTSError("NativeInputView.constructor parameters length error, got " + args.size + " parameters")
                    }
                    // Positions 1 to 8 are cast to String? and may be null. Positions 9, 10, 17
                    // and 23 must be non-null Strings, and 12, 13, 16, 22 and 24 must be Numbers.
                    // The Any positions 11, 14, 15 and 18 to 21 accept any non-null value. A wrong
                    // type raises a cast exception, not a UTSError. The handle from
                    // registerJavaScriptClassInstance is returned exactly as the bridge gave it.
                    return UTSBridge.registerJavaScriptClassInstance(NativeInputView(args[0] as UniNativeViewElement, args[1] as String?, args[2] as String?, args[3] as String?, args[4] as String?, args[5] as String?, args[6] as String?, args[7] as String?, args[8] as String?, args[9] as String, args[10] as String, args[11] as Any, args[12] as Number, args[13] as Number, args[14] as Any, args[15] as Any, args[16] as Number, args[17] as String, args[18] as Any, args[19] as Any, args[20] as Any, args[21] as Any, args[22] as Number, args[23] as String, args[24] as Number))
                }
                // From here on, args[0] is the NativeInputView being called, and the size check
                // counts it. With 3 entries, this branch reports "got 2 parameters" to match the
                // method's own argument count.
                if (methodId.numberEquals(1)) {
                    if (args.size != 1) {
                        // The count in the message excludes the receiver. An args array of size 3
                        // yields "got 2 parameters".
                        throw UTSError("NativeInputView.getKeyboardLogicalWindowHeight parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    // The height is returned unchanged to the bridge. The dispatcher does no unit
                    // conversion.
                    return (args[0] as NativeInputView).getKeyboardLogicalWindowHeight()
                }
                // Ids 2, 3 and 4 forward the begin, progress and end steps of a keyboard
                // animation. The dispatcher enforces no order among them, so each step reaches the
                // view whenever the caller sends it.
                if (methodId.numberEquals(2)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.onKeyboardAnimationBegin parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).onKeyboardAnimationBegin()
                    // Void methods answer with Unit, while the property setters further down
                    // answer with true. The kind of call decides the shape of the reply.
                    return Unit
                }
                // Any Number subtype, whether Int, Double or another, passes the cast. The view
                // receives it as a Number and does its own conversion.
                if (methodId.numberEquals(3)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.onKeyboardAnimationProgress parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).onKeyboardAnimationProgress(args[1] as Number)
                    // Unit is returned only after the view method returns normally. An exception
                    // inside the view propagates out of the dispatcher unchanged.
                    return Unit
                }
                // args[1] must be a Boolean. A null or any other type fails the cast before the
                // view is reached.
                if (methodId.numberEquals(4)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.onKeyboardAnimationEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).onKeyboardAnimationEnd(args[1] as Boolean)
                    return Unit
                }
                // Both numbers are taken from fixed positions, args[1] first and then args[2].
                // Swapping them on the calling side would swap them in the view call.
                if (methodId.numberEquals(5)) {
                    if (args.size != 3) {
                        throw UTSError("NativeInputView.onKeyboardHeightChangedFromManager parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).onKeyboardHeightChangedFromManager(args[1] as Number, args[2] as Number)
                    return Unit
                }
                // Reads the view's current text; the result goes back to the bridge as is.
                if (methodId.numberEquals(6)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.getValue parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as NativeInputView).getValue()
                }
                // Returns the view's edit-text object itself, so the caller gets the same native
                // instance the view holds.
                if (methodId.numberEquals(7)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.getEditText parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as NativeInputView).getEditText()
                }
                // updateValue requires a non-null String. A null value fails the cast rather than
                // clearing the text.
                if (methodId.numberEquals(8)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateValue parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateValue(args[1] as String)
                    return Unit
                }
                // The Any cast rejects only null. Booleans, strings and numbers all reach the
                // view, which decides how to read them.
                if (methodId.numberEquals(9)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateDisabled parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateDisabled(args[1] as Any)
                    return Unit
                }
                // Only the input side has this branch. NativeTextareaView has no type setter in
                // this table.
                if (methodId.numberEquals(10)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateType parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateType(args[1] as String)
                    return Unit
                }
                // As with updateDisabled, any non-null value passes to the view.
                if (methodId.numberEquals(11)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updatePassword parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updatePassword(args[1] as Any)
                    return Unit
                }
                // The limit arrives as a Number of any subtype. The view decides how to handle
                // negative or fractional values.
                if (methodId.numberEquals(12)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateMaxLength parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateMaxLength(args[1] as Number)
                    return Unit
                }
                // The spacing is forwarded as a Number without any range check.
                if (methodId.numberEquals(13)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateCursorSpacing parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateCursorSpacing(args[1] as Number)
                    return Unit
                }
                // The color must be a non-null String. The dispatcher does not parse it.
                if (methodId.numberEquals(14)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateCursorColor parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateCursorColor(args[1] as String)
                    return Unit
                }
                // autofocus and focus, at ids 15 and 16, are separate calls with separate
                // branches. Each takes one non-null value of any type.
                if (methodId.numberEquals(15)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateAutoFocus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateAutoFocus(args[1] as Any)
                    return Unit
                }
                // Forwards the focus request straight to the view. Nothing here tracks which view
                // holds focus.
                if (methodId.numberEquals(16)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateFocus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateFocus(args[1] as Any)
                    return Unit
                }
                // The confirm type is a required String; null fails the cast.
                if (methodId.numberEquals(17)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateConfirmType parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateConfirmType(args[1] as String)
                    return Unit
                }
                // Takes any non-null value, checked only by the Any cast.
                if (methodId.numberEquals(18)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateConfirmHold parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateConfirmHold(args[1] as Any)
                    return Unit
                }
                // Ids 19 to 21 set the cursor and the two selection bounds. Each arrives as its
                // own call, and the dispatcher does not check start against end.
                if (methodId.numberEquals(19)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateCursor parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateCursor(args[1] as Number)
                    return Unit
                }
                // The selection start arrives alone. A start past the current end reaches the view
                // unchanged.
                if (methodId.numberEquals(20)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateSelectionStart parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateSelectionStart(args[1] as Number)
                    return Unit
                }
                // The selection end is forwarded as is, with no ordering check against the start.
                if (methodId.numberEquals(21)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateSelectionEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateSelectionEnd(args[1] as Number)
                    return Unit
                }
                // Begin and end of an update batch are separate ids. The dispatcher does not pair
                // them, so an unmatched begin or end still reaches the view.
                if (methodId.numberEquals(22)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.beginUpdateBatch parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).beginUpdateBatch()
                    return Unit
                }
                // The counterpart of id 22. Whether an end without a begin matters is left to the
                // view.
                if (methodId.numberEquals(23)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.endUpdateBatch parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).endUpdateBatch()
                    return Unit
                }
                // The adjust-position flag is any non-null value.
                if (methodId.numberEquals(24)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateAdjustPosition parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateAdjustPosition(args[1] as Any)
                    return Unit
                }
                // The hold-keyboard flag is any non-null value.
                if (methodId.numberEquals(25)) {
                    if (args.size != 2) {
                        throw UTSError("NativeInputView.updateHoldKeyboard parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).updateHoldKeyboard(args[1] as Any)
                    return Unit
                }
                // Ids 26 to 34 accept an optional value. With two entries, args[1] is forwarded
                // even if null; with only the receiver, null is passed explicitly. Both "omitted"
                // and "null" therefore reach the view the same way. Every branch of the when
                // either returns or throws, so control never falls through to id 27.
                if (methodId.numberEquals(26)) {
                    when (args.size) {
                        // The String? cast lets a null args[1] through. Only a non-String,
                        // non-null value fails.
                        2 -> {
                            (args[0] as NativeInputView).updateFontSize(args[1] as String?)
                            return Unit
                        }
                        // The receiver is the only entry, so the setter is called with null.
                        1 -> {
                            (args[0] as NativeInputView).updateFontSize(null)
                            return Unit
                        }
                        else -> {
                            // Any other length lands here. Three entries give "got 2 parameters",
                            // and an empty array gives "got -1 parameters" because one is
                            // subtracted.
                            throw UTSError("NativeInputView.updateFontSize parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Same optional-argument pattern as id 26: a missing or null color becomes null in
                // the view.
                if (methodId.numberEquals(27)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateColor(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateColor(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateColor parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Line height travels as a String?, so units stay inside the text for the view to
                // parse.
                if (methodId.numberEquals(28)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateLineHeight(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateLineHeight(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateLineHeight parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Letter spacing follows the same two-or-one length rule as the other optional
                // styles.
                if (methodId.numberEquals(29)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateLetterSpacing(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateLetterSpacing(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateLetterSpacing parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Font weight arrives as a String?, not a Number, even for numeric weights.
                if (methodId.numberEquals(30)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateFontWeight(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateFontWeight(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateFontWeight parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Same optional pattern: null or an omitted value both reach updateFontStyle as
                // null.
                if (methodId.numberEquals(31)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateFontStyle(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateFontStyle(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateFontStyle parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // The font family is forwarded as is, with the same length rule.
                if (methodId.numberEquals(32)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateFontFamily(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateFontFamily(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateFontFamily parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Text alignment is optional, with the same length rule.
                if (methodId.numberEquals(33)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateTextAlign(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateTextAlign(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateTextAlign parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Direction is the last of the nine optional style setters on the input side.
                if (methodId.numberEquals(34)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeInputView).updateDirection(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeInputView).updateDirection(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeInputView.updateDirection parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Both coordinates are required Numbers at args[1] and args[2], so three entries
                // in total.
                if (methodId.numberEquals(35)) {
                    if (args.size != 3) {
                        throw UTSError("NativeInputView.cacheEditorTouchEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).cacheEditorTouchEnd(args[1] as Number, args[2] as Number)
                    return Unit
                }
                // This takes no value. Any entry beyond the receiver makes the size check fail.
                if (methodId.numberEquals(36)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.handlePageTouchEndFocus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).handlePageTouchEndFocus()
                    return Unit
                }
                // destroy is forwarded like any other call. The dispatcher keeps no registry, so
                // later ids sent with the same instance still dispatch to it.
                if (methodId.numberEquals(37)) {
                    if (args.size != 1) {
                        throw UTSError("NativeInputView.destroy parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeInputView).destroy()
                    return Unit
                }
                // Ids 38 to 53 are property accessors, even ids reading and odd ids writing. They
                // have no size check: an empty array fails on args[0] with an index exception
                // instead of a UTSError, and extra entries are ignored.
                if (methodId.numberEquals(38)) {
                    return (args[0] as UniInputElement).inputView
                }
                // Type arguments are erased at run time, so this cast checks only for
                // WeakReference (or null). A reference to any other type still passes and is
                // stored. A null argument is passed through to the property.
                if (methodId.numberEquals(39)) {
                    (args[0] as UniInputElement).inputView = (args[1] as WeakReference<NativeInputView>?)
                    // Writes answer true, in contrast to the Unit returned by void methods.
                    return true
                }
                // Reads tagName directly from the element.
                if (methodId.numberEquals(40)) {
                    return (args[0] as UniInputElement).tagName
                }
                // Requires a non-null String. A setter call with only the receiver fails on
                // args[1] with an index exception.
                if (methodId.numberEquals(41)) {
                    (args[0] as UniInputElement).tagName = args[1] as String
                    return true
                }
                // Reads nodeName straight from the element.
                if (methodId.numberEquals(42)) {
                    return (args[0] as UniInputElement).nodeName
                }
                // Same rule as tagName: a non-null String at args[1].
                if (methodId.numberEquals(43)) {
                    (args[0] as UniInputElement).nodeName = args[1] as String
                    return true
                }
                // This is the element's value property, which is separate from
                // NativeInputView.getValue at id 6.
                if (methodId.numberEquals(44)) {
                    return (args[0] as UniInputElement).value
                }
                // Assigns the element property only. The dispatcher itself makes no call to
                // updateValue on any view.
                if (methodId.numberEquals(45)) {
                    (args[0] as UniInputElement).value = args[1] as String
                    return true
                }
                // Reads the element's name.
                if (methodId.numberEquals(46)) {
                    return (args[0] as UniInputElement).name
                }
                // A non-null String is required at args[1].
                if (methodId.numberEquals(47)) {
                    (args[0] as UniInputElement).name = args[1] as String
                    return true
                }
                // Only the input element exposes type; the textarea element has no such accessor
                // in this table.
                if (methodId.numberEquals(48)) {
                    return (args[0] as UniInputElement).type
                }
                // A non-null String is required.
                if (methodId.numberEquals(49)) {
                    (args[0] as UniInputElement).type = args[1] as String
                    return true
                }
                // Here disabled is read as a stored property.
                if (methodId.numberEquals(50)) {
                    return (args[0] as UniInputElement).disabled
                }
                // This setter needs a real Boolean, while updateDisabled at id 9 accepts any
                // non-null value.
                if (methodId.numberEquals(51)) {
                    (args[0] as UniInputElement).disabled = args[1] as Boolean
                    return true
                }
                // Reads the autofocus flag.
                if (methodId.numberEquals(52)) {
                    return (args[0] as UniInputElement).autofocus
                }
                // A Boolean is required; null or a string fails the cast.
                if (methodId.numberEquals(53)) {
                    (args[0] as UniInputElement).autofocus = args[1] as Boolean
                    return true
                }
                // Ids 54 to 58 are element methods and do check their sizes. The key must be a
                // non-null String.
                if (methodId.numberEquals(54)) {
                    if (args.size != 2) {
                        throw UTSError("UniInputElement.getAttribute parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as UniInputElement).getAttribute(args[1] as String)
                }
                // Takes the same single String key as getAttribute. The result is returned
                // unchanged.
                if (methodId.numberEquals(55)) {
                    if (args.size != 2) {
                        throw UTSError("UniInputElement.getAnyAttribute parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as UniInputElement).getAnyAttribute(args[1] as String)
                }
                // Both name and value must be non-null Strings, so removing an attribute by
                // passing null is not possible through this branch.
                if (methodId.numberEquals(56)) {
                    if (args.size != 3) {
                        throw UTSError("UniInputElement.setAttribute parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as UniInputElement).setAttribute(args[1] as String, args[2] as String)
                    return Unit
                }
                // focus takes no value beyond the receiver.
                if (methodId.numberEquals(57)) {
                    if (args.size != 1) {
                        throw UTSError("UniInputElement.focus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as UniInputElement).focus()
                    return Unit
                }
                // blur, like focus, fails on any extra entry.
                if (methodId.numberEquals(58)) {
                    if (args.size != 1) {
                        throw UTSError("UniInputElement.blur parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as UniInputElement).blur()
                    return Unit
                }
                // Textarea constructor: a single UniNativeViewElement, compared with 25 values for
                // the input view. As at id 0, the message counts args.size without subtracting a
                // receiver.
                if (methodId.numberEquals(59)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.constructor parameters length error, got " + args.size + " parameters")
                    }
                    // The new view is registered the same way as the input view at id 0, and its
                    // handle is returned.
                    return UTSBridge.registerJavaScriptClassInstance(NativeTextareaView(args[0] as UniNativeViewElement))
                }
                // Ids 60 to 68 follow ids 1 to 9 in the same order with an offset of 59; for
                // example, id 65 is getValue like id 6. From id 69 the offsets shift, because the
                // textarea has no type or password setter. Each id must be matched literally.
                if (methodId.numberEquals(60)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.getKeyboardLogicalWindowHeight parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as NativeTextareaView).getKeyboardLogicalWindowHeight()
                }
                // Same begin, progress and end sequence as ids 2 to 4, again with no order
                // enforced.
                if (methodId.numberEquals(61)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.onKeyboardAnimationBegin parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).onKeyboardAnimationBegin()
                    return Unit
                }
                // The progress value is any Number subtype.
                if (methodId.numberEquals(62)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.onKeyboardAnimationProgress parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).onKeyboardAnimationProgress(args[1] as Number)
                    return Unit
                }
                // A Boolean is required at args[1].
                if (methodId.numberEquals(63)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.onKeyboardAnimationEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).onKeyboardAnimationEnd(args[1] as Boolean)
                    return Unit
                }
                // Three entries: the receiver followed by two Numbers.
                if (methodId.numberEquals(64)) {
                    if (args.size != 3) {
                        throw UTSError("NativeTextareaView.onKeyboardHeightChangedFromManager parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).onKeyboardHeightChangedFromManager(args[1] as Number, args[2] as Number)
                    return Unit
                }
                // Returns the textarea's text unchanged.
                if (methodId.numberEquals(65)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.getValue parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as NativeTextareaView).getValue()
                }
                // Returns the textarea's edit-text object itself.
                if (methodId.numberEquals(66)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.getEditText parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as NativeTextareaView).getEditText()
                }
                // A non-null String; null fails the cast.
                if (methodId.numberEquals(67)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateValue parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateValue(args[1] as String)
                    return Unit
                }
                // Accepts any non-null value, like id 9.
                if (methodId.numberEquals(68)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateDisabled parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateDisabled(args[1] as Any)
                    return Unit
                }
                // Ids 69 to 75 follow input ids 12 to 18 with an offset of 57.
                if (methodId.numberEquals(69)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateMaxLength parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateMaxLength(args[1] as Number)
                    return Unit
                }
                // Cursor spacing as any Number.
                if (methodId.numberEquals(70)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateCursorSpacing parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateCursorSpacing(args[1] as Number)
                    return Unit
                }
                // Cursor color as a non-null String.
                if (methodId.numberEquals(71)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateCursorColor parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateCursorColor(args[1] as String)
                    return Unit
                }
                // Any non-null value.
                if (methodId.numberEquals(72)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateAutoFocus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateAutoFocus(args[1] as Any)
                    return Unit
                }
                // Any non-null value, forwarded to updateFocus.
                if (methodId.numberEquals(73)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateFocus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateFocus(args[1] as Any)
                    return Unit
                }
                // A non-null String.
                if (methodId.numberEquals(74)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateConfirmType parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateConfirmType(args[1] as String)
                    return Unit
                }
                // Any non-null value.
                if (methodId.numberEquals(75)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateConfirmHold parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateConfirmHold(args[1] as Any)
                    return Unit
                }
                // The batch pair sits at ids 76 and 77 here but at 22 and 23 on the input side.
                // The dispatcher does not pair begin with end.
                if (methodId.numberEquals(76)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.beginUpdateBatch parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).beginUpdateBatch()
                    return Unit
                }
                // Forwarded without checking for an earlier begin.
                if (methodId.numberEquals(77)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.endUpdateBatch parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).endUpdateBatch()
                    return Unit
                }
                // Ids 78 to 80 exist only for the textarea. The auto-height flag accepts any
                // non-null value.
                if (methodId.numberEquals(78)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateAutoHeight parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateAutoHeight(args[1] as Any)
                    return Unit
                }
                // The minimum height arrives as a String that the view must parse; null fails the
                // cast.
                if (methodId.numberEquals(79)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateMinHeight parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateMinHeight(args[1] as String)
                    return Unit
                }
                // The maximum height is a String just like the minimum. The dispatcher does not
                // compare the two.
                if (methodId.numberEquals(80)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateMaxHeight parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateMaxHeight(args[1] as String)
                    return Unit
                }
                // Ids 81 to 83 mirror input ids 19 to 21. The selection bounds arrive separately
                // and unchecked against each other.
                if (methodId.numberEquals(81)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateCursor parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateCursor(args[1] as Number)
                    return Unit
                }
                // The start is forwarded alone.
                if (methodId.numberEquals(82)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateSelectionStart parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateSelectionStart(args[1] as Number)
                    return Unit
                }
                // The end is forwarded alone.
                if (methodId.numberEquals(83)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateSelectionEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateSelectionEnd(args[1] as Number)
                    return Unit
                }
                // Mirrors id 24; any non-null value.
                if (methodId.numberEquals(84)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateAdjustPosition parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateAdjustPosition(args[1] as Any)
                    return Unit
                }
                // Mirrors id 25; any non-null value.
                if (methodId.numberEquals(85)) {
                    if (args.size != 2) {
                        throw UTSError("NativeTextareaView.updateHoldKeyboard parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).updateHoldKeyboard(args[1] as Any)
                    return Unit
                }
                // Ids 86 to 94 repeat the optional style setters of ids 26 to 34 with an offset of
                // 60. Two entries forward args[1], a lone receiver forwards null, and any other
                // length throws.
                if (methodId.numberEquals(86)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateFontSize(args[1] as String?)
                            return Unit
                        }
                        // The receiver is the only entry, so null is forwarded.
                        1 -> {
                            (args[0] as NativeTextareaView).updateFontSize(null)
                            return Unit
                        }
                        else -> {
                            // An empty array reports "got -1 parameters".
                            throw UTSError("NativeTextareaView.updateFontSize parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // The color is optional, with the same two-or-one length rule.
                if (methodId.numberEquals(87)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateColor(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateColor(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateColor parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Line height is optional, with the same rule.
                if (methodId.numberEquals(88)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateLineHeight(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateLineHeight(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateLineHeight parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Letter spacing is optional, with the same rule.
                if (methodId.numberEquals(89)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateLetterSpacing(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateLetterSpacing(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateLetterSpacing parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Font weight is optional and arrives as a String?.
                if (methodId.numberEquals(90)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateFontWeight(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateFontWeight(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateFontWeight parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Font style is optional, with the same rule.
                if (methodId.numberEquals(91)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateFontStyle(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateFontStyle(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateFontStyle parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Font family is optional, with the same rule.
                if (methodId.numberEquals(92)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateFontFamily(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateFontFamily(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateFontFamily parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Text alignment is optional, with the same rule.
                if (methodId.numberEquals(93)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateTextAlign(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateTextAlign(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateTextAlign parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Direction is optional; it is the last optional style setter for the textarea.
                if (methodId.numberEquals(94)) {
                    when (args.size) {
                        2 -> {
                            (args[0] as NativeTextareaView).updateDirection(args[1] as String?)
                            return Unit
                        }
                        1 -> {
                            (args[0] as NativeTextareaView).updateDirection(null)
                            return Unit
                        }
                        else -> {
                            throw UTSError("NativeTextareaView.updateDirection parameters length error, got " + (args.size - 1) + " parameters")
                        }
                    }
                }
                // Two Number coordinates follow the receiver.
                if (methodId.numberEquals(95)) {
                    if (args.size != 3) {
                        throw UTSError("NativeTextareaView.cacheEditorTouchEnd parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).cacheEditorTouchEnd(args[1] as Number, args[2] as Number)
                    return Unit
                }
                // No value may follow the receiver.
                if (methodId.numberEquals(96)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.handlePageTouchEndFocus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).handlePageTouchEndFocus()
                    return Unit
                }
                // As with id 37, nothing here stops later calls that target the destroyed
                // instance.
                if (methodId.numberEquals(97)) {
                    if (args.size != 1) {
                        throw UTSError("NativeTextareaView.destroy parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as NativeTextareaView).destroy()
                    return Unit
                }
                // Ids 98 to 111 are the textarea element's accessors, with even ids reading and
                // odd ids writing. None of them checks the array length.
                if (methodId.numberEquals(98)) {
                    return (args[0] as UniTextareaElement).textareaView
                }
                // The generic cast checks only for WeakReference because type arguments are
                // erased; a null argument is passed through to the property.
                if (methodId.numberEquals(99)) {
                    (args[0] as UniTextareaElement).textareaView = (args[1] as WeakReference<NativeTextareaView>?)
                    return true
                }
                // Reads tagName.
                if (methodId.numberEquals(100)) {
                    return (args[0] as UniTextareaElement).tagName
                }
                // A non-null String is required.
                if (methodId.numberEquals(101)) {
                    (args[0] as UniTextareaElement).tagName = args[1] as String
                    return true
                }
                // Reads nodeName.
                if (methodId.numberEquals(102)) {
                    return (args[0] as UniTextareaElement).nodeName
                }
                // A non-null String is required.
                if (methodId.numberEquals(103)) {
                    (args[0] as UniTextareaElement).nodeName = args[1] as String
                    return true
                }
                // Reads the element's value property.
                if (methodId.numberEquals(104)) {
                    return (args[0] as UniTextareaElement).value
                }
                // Assigns the element property only.
                if (methodId.numberEquals(105)) {
                    (args[0] as UniTextareaElement).value = args[1] as String
                    return true
                }
                // Reads name.
                if (methodId.numberEquals(106)) {
                    return (args[0] as UniTextareaElement).name
                }
                // A non-null String is required.
                if (methodId.numberEquals(107)) {
                    (args[0] as UniTextareaElement).name = args[1] as String
                    return true
                }
                // Reads the stored disabled flag.
                if (methodId.numberEquals(108)) {
                    return (args[0] as UniTextareaElement).disabled
                }
                // Needs a Boolean, unlike updateDisabled at id 68.
                if (methodId.numberEquals(109)) {
                    (args[0] as UniTextareaElement).disabled = args[1] as Boolean
                    return true
                }
                // Reads autofocus.
                if (methodId.numberEquals(110)) {
                    return (args[0] as UniTextareaElement).autofocus
                }
                // A Boolean is required.
                if (methodId.numberEquals(111)) {
                    (args[0] as UniTextareaElement).autofocus = args[1] as Boolean
                    return true
                }
                // Ids 112 to 116 mirror input ids 54 to 58 with an offset of 58, and they do check
                // sizes.
                if (methodId.numberEquals(112)) {
                    if (args.size != 2) {
                        throw UTSError("UniTextareaElement.getAttribute parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as UniTextareaElement).getAttribute(args[1] as String)
                }
                // Takes a single String key, the same as getAttribute.
                if (methodId.numberEquals(113)) {
                    if (args.size != 2) {
                        throw UTSError("UniTextareaElement.getAnyAttribute parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    return (args[0] as UniTextareaElement).getAnyAttribute(args[1] as String)
                }
                // Both Strings must be non-null.
                if (methodId.numberEquals(114)) {
                    if (args.size != 3) {
                        throw UTSError("UniTextareaElement.setAttribute parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as UniTextareaElement).setAttribute(args[1] as String, args[2] as String)
                    return Unit
                }
                // focus takes no value beyond the receiver.
                if (methodId.numberEquals(115)) {
                    if (args.size != 1) {
                        throw UTSError("UniTextareaElement.focus parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as UniTextareaElement).focus()
                    return Unit
                }
                // blur is the last id in the table.
                if (methodId.numberEquals(116)) {
                    if (args.size != 1) {
                        throw UTSError("UniTextareaElement.blur parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    (args[0] as UniTextareaElement).blur()
                    return Unit
                }
                // Reached only when no branch matched, for example with id 117 or -1. toString(10)
                // renders the id in decimal inside the message.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-form")
            })
        }
    }
}
