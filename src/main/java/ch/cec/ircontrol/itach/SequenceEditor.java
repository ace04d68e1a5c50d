/*
 * Edits a SequenceCommand: multi-line sequence text plus a list of response handlers that are
 * edited through dialogs. reset fills the text and fills the adapter with clones of the command's
 * handlers, each bound to the command. The add, edit and delete buttons change only the adapter,
 * and commit writes the text and the adapter's contents back in list order. attach must run before
 * reset, because the adapter is created there.
 */
package ch.cec.ircontrol.itach;

import android.app.Activity;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.FormBuilder;
import ch.cec.ircontrol.editor.ThrottledClickListener;
import ch.cec.ircontrol.setup.ListPanel;
import ch.cec.ircontrol.setup.YesNoDialog2;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.EditResponseDialog;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.util.ArrayList;

public class SequenceEditor extends CommandEditor {
	protected EditText textInput;
	/**
	 * Holds the text from the last reset or commit.
	 */
	private String savedText;
	protected ListPanel responseEvents;
	/**
	 * Working list of handlers, kept separate from the command until commit.
	 */
	private SelectableArrayAdapter<ResponseHandler> adapter;
	private SequenceCommand sequence;

	public SequenceEditor(SequenceCommand sequence) {
		super(sequence);
		this.sequence = sequence;
	}

	@Override
	public void attach(FormBuilder contentView) {
		super.attach(contentView);

		contentView.addSimpleLabel("Sequence");
		textInput = contentView.addEditText(FormBuilder.InputKind.text);
		textInput.setSingleLine(false);
		textInput.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		textInput.setInputType(
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		textInput.setLines(6);
		textInput.setVerticalScrollBarEnabled(true);
		textInput.setMovementMethod(ScrollingMovementMethod.getInstance());
		textInput.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		LayoutParams lparams = textInput.getLayoutParams();
		// Changes the height on the field's existing layout params in place, scaled from 130.
		lparams.height=ScreenLayout.applyScale(130);
		textInput.setGravity(Gravity.TOP);


		responseEvents = new ListPanel("Response Events") {
			@Override
            public void onItemSelected(Object item) {
                super.onItemSelected(item);
                responseEvents.getEditButton().setEnabled(item != null);
                responseEvents.getDeleteButton().setEnabled(item != null);
            }
		};

		int[] fw = contentView.getColumnWidths();
		// The list spans both columns plus the gap between them; widths {200, 400} with a gap of
		// 10 give 610.
		int rlWidth = fw[0]+fw[1]+contentView.getHorizontalGap();
		// Places the list a scaled 140 or 160 below the current row, depending on screen size.
		if (ScreenLayout.isLargeScreen()) {
		    responseEvents.build(contentView.getContainer(), ScreenLayout.applyScale(contentView.getMarginLeft()), contentView.getCurrentY()+ScreenLayout.applyScale(140), rlWidth, ScreenLayout.applyScale(240), true);
		} else {
		    responseEvents.build(contentView.getContainer(), ScreenLayout.applyScale(contentView.getMarginLeft()), contentView.getCurrentY()+ScreenLayout.applyScale(160), rlWidth, ScreenLayout.applyScale(340), true);
		}
		responseEvents.getAddButton().setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				// The new handler comes from a fresh command built from the form; it is added to
				// the list only when OK is pressed, so cancelling drops it.
				final ResponseHandler responseHandler = getCommand().newResponseHandler();
				Activity currentActivity = IRControlApplication.getCurrentActivity();
				EditResponseDialog dlg = new EditResponseDialog(currentActivity) {
					@Override
					public void onOkClicked() {
						super.onOkClicked();
						adapter.add(responseHandler);
					}
				};
				dlg.show(responseHandler);
				
			}
		});
		responseEvents.getEditButton().setOnClickListener(new ThrottledClickListener() {

		    @Override
			public void onThrottledClick(View v) {
                final ResponseHandler responseHandler = (ResponseHandler) responseEvents.getSelectedItem();
                // Rebinds the selected handler to a fresh command built from the current form
                // before editing it.
                responseHandler.setCommand(getCommand());
                Activity currentActivity = IRControlApplication.getCurrentActivity();
                EditResponseDialog dlg = new EditResponseDialog(currentActivity) {
                    @Override
                    public void onOkClicked() {
                        super.onOkClicked();
                        // The handler is edited in place, so the list only needs to be redrawn.
                        adapter.notifyDataSetInvalidated();
                    }
                };
                dlg.show(responseHandler);
            }
		});
		responseEvents.getDeleteButton().setOnClickListener(new ThrottledClickListener() {

		    @Override
			public void onThrottledClick(View v) {
                ResponseHandler connection = (ResponseHandler) responseEvents.getSelectedItem();

                Activity currentActivity = IRControlApplication.getCurrentActivity();
                
                String rex = connection.getExpression();
                // The confirmation message shows at most the first 20 characters of the
                // expression.
                if (rex.length() > 20) { rex = rex.substring(0,20);}
                YesNoDialog2 yesNoDialog = new YesNoDialog2(currentActivity) {
                    @Override
                    public void onYesClicked() {
                        super.onYesClicked();
                        adapter.remove(connection);
                    }
                };
                // The title and message are set after show has been called.
                yesNoDialog.show();
                yesNoDialog.setTitle("Delete Response Event");
                yesNoDialog.addMessage("Delete Evenet " + rex + " ?");
            }
		});

		responseEvents.resetButtons();

		adapter = new SelectableArrayAdapter<ResponseHandler>(contentView
				.getContainer().getContext(), R.drawable.listitem) {
			@Override
			public View createItemView(int position, ViewGroup parent) {
				ResponseHandler responseHandler = getItem(position);
				RelativeLayout rl = new RelativeLayout(parent.getContext());
				// Row height, font size and top margin are smaller on large screens.
				int itemHeight=ScreenLayout.isLargeScreen()?45:60;
				rl.setLayoutParams(new AbsListView.LayoutParams(
		            	    ViewGroup.LayoutParams.MATCH_PARENT, 
		            	    ScreenLayout.applyScale(itemHeight)));
		        TextView equipName = new TextView(rl.getContext());
		        equipName.setText(responseHandler.getExpression());
		        int fontSize=ScreenLayout.isLargeScreen()?20:30;
		        equipName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(fontSize));
		        equipName.setTextColor(NamedColors.defaultColor);
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				          ViewGroup.LayoutParams.WRAP_CONTENT);
		        int topMargin=ScreenLayout.isLargeScreen()?6:10;
		        params.setMargins(ScreenLayout.applyScale(10),ScreenLayout.applyScale(topMargin),0,0);
		        equipName.setLayoutParams(params);
		        rl.addView(equipName);
		        return rl;
			}
		};
		responseEvents.setDataAdapter(adapter);
	}

	@Override
	public boolean isValid() {
		// Empty text makes the editor invalid only while the field is enabled.
		if (StringUtils.isEmpty(textInput.getText().toString())
				&& this.textInput.isEnabled())
			return false;
		return super.isValid();
	}

	@Override
	public void reset() {
		super.reset();

		savedText = sequence.getSequence();
		textInput.setText(savedText);

		ResponseHandler[] responders = sequence.getResponseHandlers();
		for (ResponseHandler responder : responders) {
			// Works on clones so that edits and deletions leave the command's own handlers
			// untouched until commit.
			ResponseHandler cp = responder.clone();
			cp.setCommand(sequence);
			adapter.add(cp);
		}

	}

	@Override
	public void commit() {
		super.commit();

		savedText = textInput.getText().toString();
		sequence.setSequence(savedText);

		ArrayList<ResponseHandler> list = new ArrayList<ResponseHandler>();
		// Copies the adapter in list order, so the command gets the handlers in the order they are
		// displayed.
		for (int i = 0; i < adapter.getCount(); i++) {
			ResponseHandler d = adapter.getItem(i);
			list.add(d);
		}
		sequence.setResponseHandlers(list.toArray(new ResponseHandler[list
				.size()]));

	}

	@Override
	public SequenceCommand getCommand() {
		Device2 rem = sequence.getRemote();
		SequenceCommand cmd = new SequenceCommand(rem);
		cmd.setId(getIdText());
		cmd.setSequence(textInput.getText().toString());
		return cmd;
	}

}
