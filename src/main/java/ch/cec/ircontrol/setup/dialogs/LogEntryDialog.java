/*
 * Shows one stored log entry in a read-only dialog. The entry is read as raw bytes from Logger,
 * and the dialog decodes them itself. Bytes 0 to 7 hold the timestamp, 8 to 11 the level and 12 to
 * 15 the category, each big-endian. Byte 16 is the entry type and the message text starts at byte
 * 17. For exception entries the message ends at the first CR LF, and a Java-serialized Throwable
 * follows it. That Throwable is expanded into a cause-by-cause stack trace text.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Logger;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.setup.SetupDialog;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LogEntryDialog{
    /**
     * Position of the entry in the log, passed unchanged to Logger.readEntry when the dialog
     * content is filled.
     */
    private int index;

    public LogEntryDialog(int index){
        this.index = index;
    }

    public void showEntryDetail(Activity activity) {
        // Height is 660 scaled units on large screens and 720 otherwise. Width is 710 scaled units
        // in both cases.
        SetupDialog setupDialog = new SetupDialog(activity, ScreenLayout.applyScale(710),
                ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 660 : 720)) {
            @Override
            public void fillContent(RelativeLayout content, Object o) {
                // Three columns: label, value field, and a narrow spare column, with widths chosen
                // per screen size below.
                FormBuilder form = new FormBuilder(content, 3);
                form.setDarkTheme();
                form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 20 : 30));
                form.setCurrentY(ScreenLayout.applyScale(13));
                if (ScreenLayout.isLargeScreen()) {
                    form.setColumnWidths(new int[]{ScreenLayout.applyScale(150), ScreenLayout.applyScale(520), ScreenLayout.applyScale(50)});
                } else {
                    form.setColumnWidths(new int[]{ScreenLayout.applyScale(180), ScreenLayout.applyScale(490), ScreenLayout.applyScale(50)});
                }

                form.addSimpleLabel("Date / Time");
                EditText dateTimeCombo = form.addEditText(FormBuilder.InputKind.noteditable);
                form.nextRow();
                form.addSimpleLabel("Log Level");
                EditText levelField = form.addEditText(FormBuilder.InputKind.noteditable);

                form.nextRow();
                form.addSimpleLabel("Log Category");
                EditText categoryField = form.addEditText(FormBuilder.InputKind.noteditable);
                form.nextRow();
                form.addSimpleLabel("Message");
                        // The message field is multi-line and scrolls inside itself through
                        // ScrollingMovementMethod, so long messages stay readable even though the
                        // field is not editable. Its height is fixed to 160 scaled units.
                        EditText messageField = form.addEditText(FormBuilder.InputKind.noteditable);
                        messageField.setSingleLine(false);
                        messageField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        messageField.setLines(6);
                        messageField.setVerticalScrollBarEnabled(true);
                        messageField.setMovementMethod(ScrollingMovementMethod.getInstance());
                        messageField.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
                        messageField.getLayoutParams().height = ScreenLayout.applyScale(160);
                        messageField.setGravity(Gravity.TOP);

                // Moves the form cursor further down, so the following rows start below the
                // enlarged message field instead of overlapping it.
                form.setCurrentY(form.getCurrentY() + ScreenLayout.applyScale(100));

                form.nextRow();
                form.addSimpleLabel("Stacktrace");
                
                form.nextRow();

                form.setTextSize(ScreenLayout.textSize(ScreenLayout.isLargeScreen() ? 16 : 24));
                // The stack trace field gets almost the full dialog width (680) in the first
                // column; the other two columns shrink to 10 each.
                form.setColumnWidths(new int[] { ScreenLayout.applyScale(680), ScreenLayout.applyScale(10), ScreenLayout.applyScale(10)});
                        EditText stacktraceField = form.addEditText(FormBuilder.InputKind.noteditable);
                        stacktraceField.setSingleLine(false);
                        stacktraceField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        stacktraceField.setLines(10);
                        stacktraceField.setVerticalScrollBarEnabled(true);
                        stacktraceField.setMovementMethod(ScrollingMovementMethod.getInstance());
                        stacktraceField.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_INSET);
                        stacktraceField.getLayoutParams().height = ScreenLayout.applyScale(220);
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) stacktraceField.getLayoutParams();
                    layout.bottomMargin = ScreenLayout.applyScale(15);
                        stacktraceField.setGravity(Gravity.TOP);

                // Entries of 18 bytes or fewer are skipped entirely, which leaves every field
                // blank. A 19-byte entry carries the 17-byte header plus two message bytes.
                byte[] currentEntryData = Logger.readEntry(LogEntryDialog.this.index);
                if (currentEntryData.length > 18) {
                    // ByteBuffer defaults to big-endian order. flip() sets the limit to the bytes
                    // just written, so each get reads exactly the copied slice.
                    ByteBuffer dateBuffer = ByteBuffer.allocate(8).put(currentEntryData, 0, 8);
                    ((Buffer) dateBuffer).flip();
                    dateBuffer.getLong();
                    ByteBuffer levelBuffer = ByteBuffer.allocate(8).put(currentEntryData, 8, 4);
                    ((Buffer) levelBuffer).flip();
                    // Example: bytes 8 to 11 equal to 00 00 00 03 give level 3, which is shown
                    // below as LEVEL_NAMES[2]; levels are 1-based.
                    int logLevel = levelBuffer.getInt();
                    ByteBuffer catBuffer = ByteBuffer.allocate(8).put(currentEntryData, 12, 4);
                    ((Buffer) catBuffer).flip();
                    int category = catBuffer.getInt();
                    byte type = currentEntryData[16];
                    // the message ends at the first CR LF; the serialized exception follows it
                    int nlIndex = -1;
                    // Only exception entries are searched for the separator. The search starts at
                    // 17, so i-1 never reaches back into the header.
                    if (Logger.TYPE_EXCEPTION == type) {
                        for (int i = 17; i < currentEntryData.length; i++) {
                            if (currentEntryData[i] == '\n' && currentEntryData[i-1] == '\r') {
                                nlIndex = i-1;
                                break;
                            }
                        }
                    }

                    String message;
                    int messageIndex = 17;
                    if (nlIndex == -1) {
                        // new String uses the platform default charset. Example: with CR at byte
                        // 30, the message covers bytes 17 to 29 (13 bytes), and the serialized
                        // object starts at byte 32.
                        message = new String(currentEntryData, messageIndex, currentEntryData.length-messageIndex);
                    } else {
                        message = new String(currentEntryData, messageIndex, nlIndex-messageIndex);
                    }

                    SimpleDateFormat formatter = new SimpleDateFormat(Logger.TIME_FORMAT);
                    // The date is shown in the locale's short date style, followed by a dash and
                    // the time in Logger.TIME_FORMAT.
                    dateTimeCombo.setText(SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(Logger.getTimestamp(currentEntryData)) + "-" + formatter.format(Logger.getTimestamp(currentEntryData)));

                    levelField.setText( (logLevel <= Logger.LEVEL_NAMES.length) ? Logger.LEVEL_NAMES[logLevel - 1] : "");

                    categoryField.setText(LogCategory.fromCode(category).getLabel());

                    messageField.setText(message);

                    // A separator is required here, because the serialized object is located only
                    // by its offset after the CR LF.
                    if (Logger.TYPE_EXCEPTION == type && nlIndex != -1) {
                            try {
                                ByteArrayInputStream baos = new ByteArrayInputStream(currentEntryData, nlIndex+2, currentEntryData.length-nlIndex-2);
                                ObjectInputStream oiStream = new ObjectInputStream(baos);
                                Object deserializedObject = oiStream.readObject();
                                if (deserializedObject instanceof Throwable) {
                                    Throwable throwable = (Exception) deserializedObject;
                                    String trace = "";
                                    // Each throwable's text and frames are appended, then the loop
                                    // follows getCause(). It stops on a null cause, or when the
                                    // cause equals the throwable itself, which would otherwise
                                    // loop forever.
                                    for(; throwable!=null; throwable = throwable.getCause()) {
                                        trace +=  throwable.toString() + "\r\n" + StringUtils.stackTraceToString(throwable
                                                .getStackTrace()) + "\r\n";
                                        if (throwable.getCause() != null && throwable.getCause().equals(throwable)) {
                                            break;
                                        }
                                    }
                                    stacktraceField.setText(trace);
                                }

                            } catch (Exception e) {

                            }
                    }

                }
            }
        };
        setupDialog.show();
        // The dialog only displays data, so its OK button is hidden once it is shown.
        setupDialog.getOk().setVisibility(View.INVISIBLE);
        setupDialog.setTitle("Log Entry Detail");
    }

}
