/*
 * Recognizes text carrying the >sys:: prefix, strips the prefix, and dispatches on the first
 * space-separated token, reporting the result through MessageFactory dialogs.
 */
package com.telraren.apprentice.util;

import com.telraren.data.AppData;

/**
 * Responding entity for running the commands from <br/>
 * remote server
 *
 */
public class ServerCommandInterpreter {

   private static final String SYSTEM_COMMAND_PREFIX = ">sys::";

   public static boolean isSystemCommand(String commandText) {
      // Null input is not a system command, and leading whitespace is ignored.
      return (commandText != null && commandText.trim().startsWith(SYSTEM_COMMAND_PREFIX));
   }
   
   public static void exec(String commandText) {
      try {
         // For example, ">sys::resetInvoiceInfo" yields the tokens ["resetInvoiceInfo"].
         String[]  tokens  = commandText.trim().replace(SYSTEM_COMMAND_PREFIX, "").split(" ");
         String   command  = tokens[0];
         if(command.equals("resetInvoiceInfo"))
            AppData.clearPendingInvoice();
         else if (command.equals("downloadTo")) {
            int  count = tokens.length;
         }
         else
            throw new IllegalArgumentException("Unknown command " + command);
         MessageFactory.showInfo("System Command executed successfully!");         
      } catch(Exception e) {
         // Unknown commands end up here too, so the dialog shows the raw text and the exception
         // message.
         MessageFactory.showError("Exception on running command: "+commandText+"\n\n"+e.getMessage());
      }
   }
}
