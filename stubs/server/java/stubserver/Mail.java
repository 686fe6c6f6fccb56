/*
 * stubs/server: the company's mail server. Mail can't leave these machines, so each mail is written to
 * the outbox folder (data dir/outbox), one file per mail: To, Subject, a blank line, then the body.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Mail {

    /** Sends a mail into the outbox; returns its file. */
    static synchronized File send(String to, String subject, String body) throws IOException {
        File outbox = new File(Server.dataDir, "outbox");
        outbox.mkdirs();
        File mail = new File(outbox, String.format("%04d.txt", outbox.list().length + 1));
        String text = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
        Files.write(mail.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return mail;
    }
}
