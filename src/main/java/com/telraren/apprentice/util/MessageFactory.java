package com.telraren.apprentice.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.AuthorizeDevice;
import com.telraren.apprentice.dialogs.ChangePassword;
import com.telraren.core.ActivityBroker;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Utility;
import com.telraren.remote.stubs.WebMessage;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.Hashtable;
import java.util.Stack;

/**
 * build messages in terms of categories and transmit
 * the same for the activity indicator and toast series
 */
public class MessageFactory {
   
   static enum MessageType { DONE, WARNING, ERROR, FATAL }
   private static Hashtable<MessageType, String> titles =
                                         new Hashtable<MessageType, String>();
   private static Hashtable<MessageType, Integer> icons =
                                         new Hashtable<MessageType, Integer>();
   
   /**
    * This is a stack, so showDelayed presents the most recently delayed result first, one per
    * call.
    */
   private static Stack<WebMethodResult> delayedMessages =
                                         new Stack<WebMethodResult>();
   // static-constructor to initialize the titles
   static {
     // This block runs on first use of the class, so ActivityBroker must already have a current
     // activity. Titles are fixed in that activity's locale and are not refreshed later.
     Resources res = ActivityBroker.getInstance().current().getResources();
     titles.put(MessageType.FATAL, res.getString(R.string.message_fatal_error));
     titles.put(MessageType.ERROR, res.getString(R.string.message_error));
     titles.put(MessageType.WARNING, res.getString(R.string.message_warning));
     titles.put(MessageType.DONE, res.getString(R.string.message_info));
     icons.put(MessageType.FATAL, R.drawable.notification_error);
     icons.put(MessageType.ERROR, R.drawable.notification_error);
     icons.put(MessageType.WARNING, R.drawable.notification_warning);
     icons.put(MessageType.DONE, R.drawable.notification_done);
   }
   
   public static void delay(WebMethodResult msg) {
      delayedMessages.push(msg);
   }
   
   public static void showDelayed() {
      System.out.println("showDelayed called...");
      // Each call shows only one message; when nothing has been delayed, it does nothing.
      if(delayedMessages.size() > 0 )
         show(delayedMessages.pop());      
   }
   
   /**
    * show the message contents of the web method result in a dialog
    * @param message
    */
   public static void show(WebMethodResult message) {
      show(message, false);
   }
   
   /**
    * show the message contents of the web method result as a toast
    * @param message
    */
   public static void showToast(WebMethodResult message) {
      show(message, true);
   }
   
   /**
    * show the message contents either in an alert dialog or as a toast
    * @param message
    * @param toast
    */
   static void show(WebMethodResult  message, boolean toast) {
      StringBuffer allContents = new StringBuffer();
      // The spinner is hidden first, so it is gone even when no message ends up being shown.
      Utility.hideActivityIndicator();
      
      if(message.HasErrors) {
         for(WebMessage amsg : message.Messages) {
            // In the error branch only messages typed "Error" are collected; warnings and notes
            // are dropped.
            if(amsg.Type.equals("Error"))
               allContents.append(amsg.Content)
                          .append(System.getProperty("line.separator"));
         }
         // special handling for these particular return values
         if(message.ReturnValue != null) {
            // These return values open a dialog or stay silent instead of showing the collected
            // error text.
            if("SYS#FORCE_CHANGE_PASSWORD".equals(message.ReturnValue)) {
               (new ChangePassword()).show((
                   (FragmentActivityBase)ActivityBroker
                                          .getInstance().current())
                                               .getSupportFragmentManager(),  
                                               ChangePassword.class.getName());            
            } else if("SYS#REGISTER_DEVICE".equals(message.ReturnValue)) {
               AuthorizeDevice authDlg = new AuthorizeDevice();
               // The registration info is taken from the first message, so at least one message
               // must be present.
               authDlg.setRegistrationInfo(message.Messages[0].Content);
               
               // The tag is the class's full name, the same form ChangePassword gets from
               // getName().
               authDlg.show(
                        ((FragmentActivityBase)ActivityBroker
                              .getInstance().current())
                                 .getSupportFragmentManager(),
                        "com.telraren.apprentice.dialogs.AuthorizeDevice");
               
            } else if("SYS#FORCE_LOGOUT".equals(message.ReturnValue)) {
               // no message is shown on forced logout
            } else { 
               if(!toast) showError(allContents.toString());
               else  showToast(allContents.toString(), Toast.LENGTH_LONG);
            }
         } else { 
            if(!toast) showError(allContents.toString());
            else showToast(allContents.toString(), Toast.LENGTH_LONG);
         }
      } else { // no errors
         // Without errors, every message is shown whatever its type; if Messages is null, nothing
         // appears.
         if(message.Messages != null) {
            for (WebMessage remark : message.Messages) {
               allContents.append(remark.Content)
                          .append(System.getProperty("line.separator"));
            }
            if(!toast) showInfo(allContents.toString());
            else showToast(allContents.toString(), Toast.LENGTH_LONG);
         }
      }
   }
   
   /**
    * show error message identified by the resource-id
    * @param resourceId
    */
   public static void showError(int resourceId) {
      showError(getMessageById(resourceId));
   }
   
   /**
    * show error message
    * @param content
    */
   public static void showError(String content) {
      show(content, MessageType.ERROR, 
                                ActivityBroker.getInstance().current());
   }
   
   /**
    * show resource string message content to AlertDialog
    * @param resId
    */
   public static void showInfo(int resId) {
      showInfo(getMessageById(resId));
   }
   
   /**
    * show plain text message content to AlertDialog
    * @param content
    */
   public static void showInfo(String content) {
      show(content, MessageType.DONE, 
                                 ActivityBroker.getInstance().current());
   }
   
   /**
    * show resource string message content to AlertDialog
    * @param resId
    */
   public static void showWarning(int resId) {
      showWarning(getMessageById(resId));
   }
   
   /**
    * show plain text message content to AlertDialog
    * @param content
    */
   public static void showWarning(String content) {
      show(content, MessageType.WARNING, 
                                    ActivityBroker.getInstance().current());
   }
 
   /**
    * show spinning wheel on top of current activity, resource-id<br/> 
    * contained instance of the relevant message
    * @param resId
    */
   public static void showProgress(int resId) {
      Utility.showActivityIndicator(ActivityBroker.getInstance()
                                                  .current(),
                                          getMessageById(resId));
   }
   
   /**
    * show spinning wheel on top of current activity, resource-id<br/> 
    * contained instance of the relevant message
    * @param resId
    */
   public static void showProgress(int resId, Runnable runnable) {
      Utility.showActivityIndicator(ActivityBroker.getInstance()
             .current(),
                       getMessageById(resId), runnable);
   }
   
   /**
    * show spinning wheel on top of current activity with<br/> 
    * the first message of the web method result
    * @param result
    */
   public static void showProgress(final WebMethodResult result) {
      final Activity act = ActivityBroker.getInstance().current(); 
      // Messages[0] is read on the UI thread, so the result must carry at least one message.
      act.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Utility.showActivityIndicator(act, result.Messages[0].Content);
         }
      });
   }
   
   /**
    * hide the spinning wheel
    */
   public static void hideProgress() {
      Utility.hideActivityIndicator();
   }
   
   /**
    * show toast on bottom of activity screen
    * @param resId
    */
   public static void showToast(int resId, final int duration) {
      showToast(getMessageById(resId), duration);
   }
   
   /**
    * show toast on bottom of current activity screen
    * @param msg
    */
   public static void showToast(final String msg, final int duration) {
      final Activity act = ActivityBroker.getInstance().current(); 
      act.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // The spinner is removed before the toast, so both never show at once.
            MessageFactory.hideProgress();
            Toast.makeText(act,
                           msg, 
                           duration).show();            
         }
      });
   }
   
   /**
    * print the exception and show its message as a toast
    */
   public static void showException(final Exception e) {
      // The stack trace is printed on the calling thread before the toast is posted to the UI
      // thread.
      e.printStackTrace();
      final Activity act = ActivityBroker.getInstance().current(); 
      act.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            MessageFactory.hideProgress();
            Toast.makeText(act,
                           e.getMessage(),
                           Toast.LENGTH_LONG).show();
         }
      });
   }
      
   /**
    * show message for the mandatory field
    * @param resId
    */
   public static void showMandatory(int resId) {
      showMandatory(getMessageById(resId));
   }
   
   /**
    * show message for the mandatory field
    * @param label
    */
   public static void showMandatory(String label) {
      // For example, the label "Name" gives "Name " followed by the mandatory text, shown as an
      // error.
      show(label+" "+getMessageById(R.string.mandatory), MessageType.ERROR,
                             ActivityBroker.getInstance().current());
   }
   
   /**
    * shortcut for resources for localization
    * @param resId
    * @return
    */
   private static String getMessageById(int resId) {
      // Strings are resolved against whichever activity is current at call time.
      return ActivityBroker.getInstance().current()
                      .getResources()
                         .getString(resId);
   }
   
   /**
    * 
    * @param the full message text that is to be presented to the
    *        user in the AlertDialog
    * @param the type of the message that indicate category as
    *        well as the corresponding icon, to be presented in
    *        the title bar
    * @param the activity showing the dialog
    */
   private static void show(final String message,
                            final MessageType type,
                            final Activity  activity   ) {
      // Dialogs are built on the UI thread, so every show method can be called from worker
      // threads.
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            AlertDialog dialog = new AlertDialog.Builder(activity).create(); 
            // The title and icon lookups never miss, because the static block fills all four
            // types.
            dialog.setTitle(titles.get(type));
            dialog.setIcon(icons.get(type));
            dialog.setMessage(message);
            // The spinner is dismissed just before the dialog appears, so it does not stay above
            // it.
            Utility.hideActivityIndicator();
            dialog.show();
         };
      });
   }
   
   /**
    * 
    * @param resource-id of the title 
    * @param resource-id of the warning message
    */
   public static void confirm(final int titleId, final int messageId,
                                              final OnConfirmListener onConfirmListener) {
     // The message text is resolved now, on the calling thread, before posting to the UI thread.
     confirm(titleId,
         ActivityBroker.getInstance().current()
                                   .getResources()
                                      .getText(messageId)
                                                .toString(),
            onConfirmListener);
   }
   
   /**
    * display confirmation popup with confirm/cancel buttons
    * @param titleId
    * @param message
    * @param onConfirmListener
    */
   public static void confirm(final int titleId, final String message,
         final OnConfirmListener onConfirmListener) {
      final Activity activity = ActivityBroker.getInstance().current();
      final Resources res = activity.getResources();
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // The dialog is not cancelable, so back or an outside touch cannot close it. "No"
            // closes it without calling the listener.
            new AlertDialog.Builder(activity)
             .setTitle(res.getText(titleId))
             .setMessage(message)
             .setIcon(android.R.drawable.ic_dialog_alert)
             .setCancelable(false)
             .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    // The listener is optional; with null, "yes" only closes the dialog.
                    if(onConfirmListener != null)  
                     onConfirmListener.onConfirm();
                 }
              })
             .setNegativeButton(android.R.string.no, null)
             .show();
         };
      });      
   }
   
   /**
    * just display with OK button
    * @param resource-id of the title 
    * @param resource-id of the warning message
    */
   public static void alert(final int titleId, final int messageId,
                                              final OnConfirmListener onConfirmListener) {
     alert(titleId,
         ActivityBroker.getInstance().current()
                                   .getResources()
                                      .getText(messageId)
                                                .toString(),
            onConfirmListener);
   }
   
   /**
    * display confirmation popup only with ok button
    * @param titleId
    * @param message
    * @param onConfirmListener
    */
   public static void alert(final int titleId, final String message,
         final OnConfirmListener onConfirmListener) {
      final Activity activity = ActivityBroker.getInstance().current();
      final Resources res = activity.getResources();
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Only a "yes" button is offered, and the dialog is not cancelable, so that button is
            // the sole way out.
            new AlertDialog.Builder(activity)
             .setTitle(res.getText(titleId))
             .setMessage(message)
             .setIcon(android.R.drawable.ic_dialog_info)
             .setCancelable(false)
             .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    if(onConfirmListener != null)  
                     onConfirmListener.onConfirm();
                 }
              })
             .show();
         };
      });      
   }
   
   /**
    * interface to response to confirm
    *
    */
   public static interface OnConfirmListener {
      public void onConfirm();
   }
   
}
