/*
 * Sends one notification mail on its own thread. run first checks the addresses. It then prefers
 * /usr/sbin/sendmail -t with the headers written into its input, and otherwise uses the mail
 * program found by HandlersUtil, with subject and cc passed as arguments. With neither program it
 * only logs the mail, and each outcome ends in a LogFile.writeLog line.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Thread that sends one notification mail through the local sendmail or mail program; with
 * neither present the mail is only written to the daemon log.
 */
public class Notification extends Thread
{
   private String app;
   private String to;
   private String cc;
   private String from;
   private String subject;
   private String body;

   /**
    * cc and from may be null.
    */
   public Notification(String app, String to, String cc, String from, String subject, String body)
   {
      this.app = app;
      this.to = to;
      this.cc = cc;
      this.from = from;
      // A null subject or body becomes "", so run can call replaceAll and concatenate without null
      // checks.
      this.subject = subject == null ? "" : subject;
      this.body = body == null ? "" : body;
      setName("Notification");
   }

   public void run()
   {
      // A null cc passes this check. A blank to, or an address that Security.hasInValidChars
      // flags, stops here before any process is started.
      if (to == null || to.trim().isEmpty() || Security.hasInValidChars(to) || (cc != null && Security.hasInValidChars(cc)))
      {
         LogFile.writeLog("Notification : invalid address, mail not sent : " + subject);
         return;
      }
      try
      {
         String[] command;
         String input;
         // Runs of CR and LF become one space, so the subject stays a single header line or a
         // single argument; e.g. "Disk\r\nfull" gives "Disk full".
         String oneLineSubject = subject.replaceAll("[\\r\\n]+", " ");
         if (new File("/usr/sbin/sendmail").canExecute())
         {
            // With -t, sendmail reads the recipients from the To and Cc headers in its input, so
            // no address is passed as an argument.
            command = new String[] { "/usr/sbin/sendmail", "-t" };
            input = "To: " + to + "\n" + (cc != null ? "Cc: " + cc + "\n" : "") + (from != null ? "From: " + from + "\n" : "")
                  + "Subject: " + oneLineSubject + "\n\n" + body + "\n";
         }
         else if (new File(HandlersUtil.getCommandLocation("mail")).canExecute())
         {
            command = cc != null ? new String[] { HandlersUtil.getCommandLocation("mail"), "-s", oneLineSubject, "-c", cc, to }
                  : new String[] { HandlersUtil.getCommandLocation("mail"), "-s", oneLineSubject, to };
            input = body + "\n";
         }
         else
         {
            LogFile.writeLog("Notification (" + app + ") : no mail program found; mail to " + to + " : " + oneLineSubject);
            return;
         }
         ProcessBuilder pb = new ProcessBuilder(command);
         pb.redirectErrorStream(true);
         pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
         Process p = pb.start();
         // Closing the stream ends the message; without it the mail program would keep waiting for
         // input until the timeout below.
         try (OutputStream out = p.getOutputStream())
         {
            out.write(input.getBytes(StandardCharsets.UTF_8));
         }
         // A program still running after 60 seconds is killed, but the "mail sent" line is logged
         // in either case.
         if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly();
         LogFile.writeLog("Notification (" + app + ") : mail sent to " + to + " : " + oneLineSubject);
      }
      catch (Exception e)
      {
         LogFile.writeLog("Notification : unable to send mail to " + to + " : " + e.getMessage());
      }
   }
}
