/*
 * Feeds the persisted log to an Android list, newest entry first, reading each row's bytes through
 * Logger on demand and building a row view from the binary header and message. count is captured
 * from Logger.getEntryCount() when the adapter is created, and every position mapping reverses it,
 * so position 0 is the last entry written. applyFilter scans the on-disk index and log once and
 * keeps the matching entry indices. Only after that does it switch the adapter into filtered mode
 * on the UI thread. setOwner supplies the panel whose selected position gets a highlighted row.
 */
package ch.cec.ircontrol.browse;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.SelectableListPanel;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NamedColors;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.widget.ScreenLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogAdapter extends BaseAdapter {
	
	/**
	 * Predicate over one raw entry as Logger.readEntry returns it: the 17-byte header, then the
	 * message and, for exception entries, a serialized throwable.
	 */
	public interface EntryFilter {
		
		public boolean matches(byte[] entry);
	}
	
	/**
	 * Holds the entry indices that match the current filter, in ascending order. They are shown
	 * while a filter is applied, so a filter that matches nothing shows an empty list.
	 */
	private ArrayList<Integer> filtered = new ArrayList<Integer>();
	/**
	 * Becomes true only in the UI-thread task at the end of a successful scan, and false when a
	 * null filter is applied; getCount, getItem and toEntryIndex all branch on it.
	 */
	private boolean filterApplied = false;
	
	private SelectableListPanel		owner;
	/**
	 * Snapshot taken at construction, so entries logged later stay out of the list; only clear()
	 * changes it, to 0.
	 */
	private int 					count = Logger.getEntryCount();
	
	
	/**
	 * Reverses order so the newest entry comes first. With count 10, position 0 gives entry 9;
	 * with filtered [2, 5, 7], position 0 becomes list index 2 and yields entry 7.
	 */
	public int toEntryIndex(int position){
		
		if (filterApplied) {
			position = filtered.size() - position - 1;
			return filtered.get(position);
		}
		
		return count - position - 1; 
	}
	
	
	/**
	 * Empties the view without touching the files; filterApplied keeps its value, so a filtered
	 * view stays filtered but empty.
	 */
	public void clear() {
		count = 0;
		filtered.clear();
		notifyDataSetChanged();
	}
	
	
	public void setOwner(SelectableListPanel owner) {
		this.owner = owner;
	}
	
	
	public void applyFilter(EntryFilter filter) {
		
		// Old matches are dropped first, so the early returns below leave no stale indices behind.
		filtered.clear();
		
		if (filter == null) {
			filterApplied = false;
			notifyDataSetChanged();
			return;
		} 
		
		// Start offsets of the entries, decoded from the index file's 8-byte big-endian records.
		ArrayList<Long> indexes = new ArrayList<Long>();
		
		IRControlApplication.getInstance();
		String indexPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerndx";
		File temp = new File(indexPath);
		
		if (!temp.exists()) {
			return;
		}
		
		IRControlApplication.getInstance();
		String logPath = IRControlApplication.getFilesDirPath() + "log/IRControl.powerlog";
		temp = new File(logPath);
		
		if (!temp.exists()) {
			return;
		}
		
		try {
		
			// indexes
			RandomAccessFile reader = new RandomAccessFile(indexPath, "r");
			
			// Only the first count records are read, matching the entries this adapter can show.
			for (int i = 0; i < count; ++i) {
			
				byte[] bytes = new byte[8];
				reader.readFully(bytes);
				
				ByteBuffer buffer = ByteBuffer.allocate(8).put(bytes);
				((Buffer) buffer).flip();
				long value = buffer.getLong();
				indexes.add(value);
			}
			
			reader.close();
			
			reader = new RandomAccessFile(logPath, "r");
			
			// Entries are read back to back from the start of the log file; each length is the gap
			// to the next offset, so the loop stops one short and the last entry is read
			// separately below.
			for (int i = 0; i < count - 1; ++i) {
				
				long start = indexes.get(i);
				int numBytes = (int) (indexes.get(i + 1) - start);
				
				byte[] buffer = new byte[numBytes];
				reader.readFully(buffer);
				
				if (filter.matches(buffer)) {
					filtered.add(i);
				}
			}
			
			reader.close();
			
			// the last entry runs to the end of the log file
			byte[] last = Logger.readEntry(count - 1);
			
			if (filter.matches(last)) {
				filtered.add(count - 1);
			}
		
			// The change notification is posted as a task instead of being sent directly from this
			// method; the filtered rows are shown from then on.
			ThreadPool.postToUiThread(new NoOpTask() {

				@Override
				public void run() {
					// The mode switch and its change notification happen together on the UI
					// thread, after the indices are complete.
					filterApplied = true;
					notifyDataSetChanged();
				}
			});
		
		} catch (Exception e) {
			// A failed read, such as an index with fewer than count records, ends the scan here
			// without entering filtered mode.
			e.printStackTrace();
		}
	}
	
	
	@Override
	public int getCount() {
		
		if (filterApplied)
			return filtered.size();
		
		return count;
	}

	@Override
	public byte[] getItem(int position) {
		
		if (filterApplied) {
			// Filtered indices are ascending, so reversing the position shows the newest match
			// first, as toEntryIndex does.
			position = filtered.size() - position - 1;
			
			// Robustness tests
			
			if (position < 0 || position >= filtered.size()) {
				// An out-of-range position gives an empty entry, which getView renders as a blank
				// row.
				return new byte[0];
			}
			
			return Logger.readEntry(filtered.get(position));
		}
		
		return Logger.readEntry(count - position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so ids change whenever the filter or the entry count
		// changes.
		return new Integer(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		int descTextSize;
		
		// A new row is built on every call; convertView is not reused.
		RelativeLayout layout = new RelativeLayout(viewGroup.getContext());
		int height = ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 28 : 40);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		
		byte[] entry = getItem(position);
		
		// Needs the 17-byte header plus at least two message bytes, the same minimum getMessage
		// uses; shorter or empty entries leave the row blank.
		if (entry.length > 18) {
			
			LogCategory source = Logger.getSource(entry);
			
			if (ScreenLayout.isLargeScreen()) {
				descTextSize = 17;
			} else {
				descTextSize = 27;
			}
		
			SimpleDateFormat format = new SimpleDateFormat(Logger.TIME_FORMAT);
			
			String when = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(Logger.getTimestamp(entry)) + "-" + format.format(Logger.getTimestamp(entry));
			TextView date = new TextView(layout.getContext());
			date.setText(when);
			date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(descTextSize));
			date.setTextColor(NamedColors.defaultColor);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(ScreenLayout.applyScale(3), ScreenLayout.applyScale(3), 0, 0);
			date.setLayoutParams(lp);
			layout.addView(date);
			
			int level = Logger.getLevel(entry);
			// Levels start at 1 and LEVEL_NAMES at 0, so DEBUG (1) reads element 0.
			String levelStr = (level <= Logger.LEVEL_NAMES.length) ? Logger.LEVEL_NAMES[level - 1] : "";
			
			TextView levelView = new TextView(layout.getContext());
			levelView.setText(levelStr);
			levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(descTextSize));
			
			// SYSTEM is tested first because its value 6 would also pass the ERROR test; ERROR and
			// FATAL show red, WARNING blue.
			if (level == Logger.SYSTEM) {
				levelView.setTextColor(0xffff00ff);
			} else if (level >= Logger.ERROR) {
				levelView.setTextColor(0xffff0000);	
			} else if (level >= Logger.WARNING) {
				levelView.setTextColor(0xff0000ff);
			} else {
				levelView.setTextColor(NamedColors.defaultColor);
			}
			
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 145 : 230), ScreenLayout.applyScale(3), 0, 0);
			levelView.setLayoutParams(lp);
			layout.addView(levelView);
			
			int type = Logger.getType(entry);
			
			// exception?
			if (type == Logger.TYPE_EXCEPTION || (level >= Logger.WARNING && LogCategory.CONFIGURATION.equals(source))) {
				
				ImageView warning = new ImageView(layout.getContext());
				
				if (type == Logger.TYPE_EXCEPTION) {
					warning.setBackgroundResource(R.drawable.redbulp);
				} else if (level >= Logger.WARNING && LogCategory.CONFIGURATION.equals(source)) {
					warning.setBackgroundResource(R.drawable.yellowbulp);
				}
				
				int size = ScreenLayout.isLargeScreen() ? 20 : 30;
				lp = new RelativeLayout.LayoutParams(ScreenLayout.applyScale(size), ScreenLayout.applyScale(size));
				lp.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 200 : 320), ScreenLayout.applyScale(6), 0, 0);
				warning.setLayoutParams(lp);
				layout.addView(warning);
			}
			
			TextView text = new TextView(layout.getContext());
			
			text.setText(Logger.getMessage(entry));
			text.setLines(1);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.textSize(descTextSize));
			
			if (LogCategory.APPLICATION.equals(source)) {
				text.setTextColor(0xff0000ff);
			} else {
				text.setTextColor(NamedColors.defaultColor);
			}
			
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(ScreenLayout.applyScale(ScreenLayout.isLargeScreen() ? 225 : 360), ScreenLayout.applyScale(3), 0, 0);
			text.setLayoutParams(lp);
			layout.addView(text);
		}
		
		// Only the owner's selected position is highlighted; without an owner no row is.
		if (owner != null && position == owner.getSelectedPosition()) {
			layout.setBackgroundColor(0xff444444);
		} else {
			layout.setBackground(null);
		}
		
		return layout;
	}
}
