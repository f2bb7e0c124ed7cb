package unnamed;

import com.martiansoftware.chatkeeper.lib.CmdKeep;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import picocli.CommandLine;

/**
 * Console mode's job: asks for the export when none was dropped on the app, then for the folder
 * the Markdown goes to, and runs the keep command on them. Cancelling either chooser closes the
 * app's windows, which ends the program quietly.
 */
public class ChatFileOpener {

    public static void open(Path export) {
        final Path input = export != null ? export
                : choose("Choose a ChatGPT export (.zip or conversations.json)", JFileChooser.FILES_ONLY);
        final Path folder = input == null ? null : choose("Choose the folder for the Markdown files", JFileChooser.DIRECTORIES_ONLY);
        if (folder == null) {
            SwingUtilities.invokeLater(() -> { for (Window w : Window.getWindows()) { w.dispose(); } });
            return;
        }
        System.out.println("Keeping " + input + " in " + folder);
        new CommandLine(new CmdKeep()).execute(input.toString(), folder.toString());
    }

    private static Path choose(String title, int mode) {
        final AtomicReference<Path> chosen = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                final JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle(title);
                chooser.setFileSelectionMode(mode);
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    chosen.set(chooser.getSelectedFile().toPath());
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        return chosen.get();
    }
}
