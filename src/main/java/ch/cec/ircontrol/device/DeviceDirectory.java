/*
 * Holds the keypad actions a device uses to enter numbers (one- and ten-digit prefixes and
 * suffixes, a double key and the digit keys 0 to 9) plus a set of entries keyed by id. The node
 * constructor reads these from a directory element, and toXml writes the same element names back,
 * including the sufix1 and sufix10 spellings, so both must change together. Entries live in a
 * HashMap, and sortEntries copies them into two lists, one sorted by name and one by sort order,
 * which the positional lookups read. addEntry, clearEntries and copyTo leave those lists
 * untouched, so sortEntries has to run again before positional lookups see the change.
 */
package ch.cec.ircontrol.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.PageBuilder;
import ch.cec.ircontrol.util.Marker;
import ch.cec.ircontrol.util.XmlUtils;

public class DeviceDirectory implements Marker{
	
	private Action prefixOne;
	private Action prefixTen;
	private Action suffixOne;
	private Action suffixTen;
	private Action doubleKey;
	/**
	 * Index i holds the action for digit i. Indexes outside 0 to 9 throw
	 * ArrayIndexOutOfBoundsException in getNumbered and setNumbered.
	 */
	private Action[] numberedKeys = new Action[10];
	private ArrayList<DirectoryEntry> sortedByName;
	private ArrayList<DirectoryEntry> sortedByOrder;

	
	/**
	 * Keyed by entry id, so a second entry with the same id replaces the first.
	 */
	private HashMap<Integer, DirectoryEntry> entries = new HashMap<Integer,DirectoryEntry>();

	public static class DirectoryEntry {
		private Integer id;
		private String label;
		private String bitmap;
		private Integer order;

		public DirectoryEntry(String label, String bitmap){
			this.label=label;
			this.bitmap=bitmap;
		}
		
		@Override
		public DirectoryEntry clone() {
			DirectoryEntry clone = new DirectoryEntry(this.label, this.bitmap);
			copyTo(clone);
			return clone;
		}
		
		public void setId(Integer id){
			this.id=id;
		}

		public Integer getId() {
			return id;
		}

		public void setOrder(Integer order) {
			this.order=order;			
		}

		public String getBitmap() {
			return bitmap;
		}
				
		public DirectoryEntry(Node node){
			this.id = XmlUtils.getIntChildOrNull(node, "id");
			// The order falls back to the id when there is no order child that parses as an
			// integer.
			this.order = XmlUtils.isParsableAs(node, "order", Integer.class)? XmlUtils.getIntChildOrNull(node, "order"):this.id;
			this.bitmap = XmlUtils.getChildText(node, "bitmap");
			this.label = XmlUtils.getChildText(node, "name");
		}
		
		public String toXml(String indent){
			// A null id or order is written as the text null by string concatenation.
			String xml = indent+"<entry>";
			xml += "<id>" + id + "</id>";
			xml += "<order>" + order + "</order>";
			xml+="<bitmap>"+XmlUtils.escapeXml(bitmap)+"</bitmap>";
			xml+="<name>"+XmlUtils.escapeXml(label)+"</name>";
			return xml+"</entry>";
		}

		public void copyTo(DirectoryEntry directoryEntry) {
			directoryEntry.label=this.label;
			directoryEntry.bitmap=this.bitmap;
			directoryEntry.id=this.id;
			directoryEntry.order=this.order;
		}

		public void setBitmap(String bitmap) {
			this.bitmap=bitmap;
		}

		public void setName(String name) {
			this.label=name;			
		}

		public String getName() {
			return label;
		}
		
		/**
		 * Used by the order-sorted view, falling back to the id when no order is set.
		 */
		public Integer getSortOrder() {
			if(order!=null) return order;
			return id;
		}
	}
	
	
	public DeviceDirectory(){
	}
	
	/**
	 * Each keypad action is optional: a missing element or a missing Action child leaves that
	 * field null.
	 */
	public DeviceDirectory(Node directory_node){
		try{
			Node p1 = XmlUtils.findChild(directory_node,"prefix1");
			if(p1!=null){
				Node action = XmlUtils.findChild(p1,"Action");
				if(action!=null)
					prefixOne = PageBuilder.createAction(action);
			}
			
			Node p10 = XmlUtils.findChild(directory_node,"prefix10");
			if(p10!=null){
				Node action = XmlUtils.findChild(p10,"Action");
				if(action!=null)
					prefixTen = PageBuilder.createAction(action);
			}
			
			Node s1 = XmlUtils.findChild(directory_node,"sufix1");
			if(s1!=null){
				Node action = XmlUtils.findChild(s1,"Action");
				if(action!=null)
					suffixOne = PageBuilder.createAction(action);
			}
			
			Node s10 = XmlUtils.findChild(directory_node,"sufix10");

			if(s10!=null){
				Node action = XmlUtils.findChild(s10,"Action");
				if(action!=null)
					suffixTen = PageBuilder.createAction(action);
			}
			
			Node doubleNode = XmlUtils.findChild(directory_node,"double");
			if(doubleNode!=null){
				Node action = XmlUtils.findChild(doubleNode,"Action");
				if(action!=null)
					setDoubleKey(PageBuilder.createAction(action));
			}
			
			for(int i=0; i<10;i++){
				Node p = XmlUtils.findChild(directory_node, "p"+i);
				if(p!=null){
					Node action = XmlUtils.findChild(p,"Action");
					if(action!=null)
						this.numberedKeys[i] = PageBuilder.createAction(action);
				}
			}
			// Entries are read after the keypad actions, and sortEntries runs last so that both
			// views include every parsed entry.
			Node[] entry_nodes = XmlUtils.getChildNodesByName(directory_node,"entry");
			for(Node entry_node : entry_nodes){
				if(entry_node !=null){
					DirectoryEntry entry = new DirectoryEntry(entry_node);
					entries.put(entry.getId(),entry);
				}
			}
			
			sortEntries();
		}catch(Exception e){
			Log.logWithoutThrowable("Error while build Device Directory " + e.toString(),LogCategory.CORE);
			e.printStackTrace();
		}
	}


	public static DirectoryEntry createEntry(String name, String bitmap) {
		return new DirectoryEntry(name, bitmap);
	}

	public DirectoryEntry getByNameIndex(int number) {
		// Position in the name-sorted view, or null when out of range.
		if(number<sortedByName.size() && number>=0) {
			return sortedByName.get(number);
		}
		return null;
	}

	public DirectoryEntry getEntryById(Integer descriptorId) {		
		return entries .get(descriptorId);
	}

	public String toXml(String indent) {
		// Missing prefixes, suffixes and a missing double key are written as empty elements, but a
		// missing digit key gets no element at all.
		String xml = "";
		if(prefixOne==null)xml+=indent+"<prefix1></prefix1>"+"\r\n";
		else xml+=indent+"<prefix1>"+prefixOne.toXml("")+"</prefix1>"+"\r\n";
		
		if(prefixTen==null)xml+=indent+"<prefix10></prefix10>"+"\r\n";
		else xml+=indent+"<prefix10>"+prefixTen.toXml("")+"</prefix10>"+"\r\n";

		if(suffixOne==null)xml+=indent+"<sufix1></sufix1>"+"\r\n";
		else xml+=indent+"<sufix1>"+suffixOne.toXml("")+"</sufix1>"+"\r\n";

		if(suffixTen==null)xml+=indent+"<sufix10></sufix10>"+"\r\n";
		else xml+=indent+"<sufix10>"+suffixTen.toXml("")+"</sufix10>"+"\r\n";

		if(doubleKey==null)xml+=indent+"<double></double>"+"\r\n";
		else{
			xml+=indent+"<double>"+doubleKey.toXml("")+"</double>"+"\r\n";
		}

		for(int i=0;i<numberedKeys.length;i++){
			String p = "p" + i;
			if(numberedKeys[i]!=null)
				xml+=indent+"<"+p+">"+numberedKeys[i].toXml("")+"</"+p+">"+"\r\n";
		}
		// Entries are written in HashMap iteration order, not sorted.
		for(DirectoryEntry e : entries.values()){
			xml +=e.toXml(indent)+"\r\n";
		}
		return xml;
	}


	public void setNumbered(int i, Action a) {
		this.numberedKeys[i] = a;
	}


	public void setDoubleKey(Action a) {
		this.doubleKey = a;
	}

	/**
	 * The prefixes, suffixes and double key are overwritten only when set here, so otherwise the
	 * target keeps its own. The digit keys and entries are replaced wholesale with clones, and the
	 * sorted views are not copied.
	 */
	public void copyTo(DeviceDirectory directory) {
		if(this.prefixOne!=null)directory.prefixOne=this.prefixOne.clone();
		if(this.prefixTen!=null)directory.prefixTen=this.prefixTen.clone();
		if(this.suffixOne!=null)directory.suffixOne=this.suffixOne.clone();
		if(this.suffixTen!=null)directory.suffixTen=this.suffixTen.clone();
		if(this.doubleKey!=null)directory.doubleKey=this.doubleKey.clone();
		directory.numberedKeys = new Action[10];
		for(int i=0;i<10;i++){
			if(this.numberedKeys[i]!=null){
				directory.numberedKeys[i]=this.numberedKeys[i].clone();
			}
		}
		directory.entries.clear();
		for(DirectoryEntry e:this.entries.values()){
			DirectoryEntry cloned = e.clone();
			directory.entries.put(cloned.getId(), cloned);
		}
	}

	public void addEntry(DirectoryEntry directoryEntry) {
		this.entries.put(directoryEntry.getId(), directoryEntry);
	}

	/**
	 * Removes all entries. The sorted views are not updated.
	 */
	public void clearEntries() {
		this.entries.clear();
	}

	public DirectoryEntry getByOrder(int number) {		
		if(number<sortedByOrder.size() && number>=0) {
			return sortedByOrder.get(number);
		}
		return null;
	}


	public Action getDoubleKey() {
		return doubleKey;
	}


	public void setPrefixOne(Action prefixOne2) {
		this.prefixOne=prefixOne2;
	}


	public Action getPrefixOne() {
		return prefixOne;
	}


	public Action getNumbered(int index) {
		return numberedKeys[index];
	}


	public void setPrefixTen(Action prefixTen2) {
		this.prefixTen=prefixTen2;
	}


	@Override
	public DeviceDirectory clone() {
		DeviceDirectory clone = new DeviceDirectory();
		// The clone's sorted views stay unset until sortEntries is called on it.
		this.copyTo(clone);
		return clone;
	}


	public Action getPrefixTen() {
		return prefixTen;
	}


	public void setSuffixOne(Action suffixOne2) {
		this.suffixOne = suffixOne2;
	}


	public int getEntryCount() {
		return entries.size();
	}


	public void setSuffixTen(Action suffixTen2) {
		this.suffixTen = suffixTen2;
	}


	public Action getSuffixOne() {
		return suffixOne;
	}

	
	public Action getSuffixTen() {
		return suffixTen;
	}
	
	public void sortEntries(){
		// Both lists are built from the same snapshot of entries. A null name or a null sort order
		// makes the comparison throw NullPointerException.
		Collection<DirectoryEntry> list = this.entries.values();
		ArrayList<DirectoryEntry> sorted = new ArrayList<DirectoryEntry>();
		sorted.addAll(list);
		Collections.sort(sorted, new Comparator<DirectoryEntry>(){
			@Override
			public int compare(DirectoryEntry lhs, DirectoryEntry rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}			
		});
		this.sortedByName = sorted;
		
		ArrayList<DirectoryEntry> sortedByOrder = new ArrayList<DirectoryEntry>();
		sortedByOrder.addAll(list);
		Collections.sort(sortedByOrder, new Comparator<DirectoryEntry>(){
			@Override
			public int compare(DirectoryEntry lhs, DirectoryEntry rhs) {
				return lhs.getSortOrder().compareTo(rhs.getSortOrder());
			}			
		});
		this.sortedByOrder = sortedByOrder;
	}

	/**
	 * Returns a new array in HashMap iteration order.
	 */
	public DirectoryEntry[] getEntries(){
		return this.entries.values().toArray(new DirectoryEntry[this.entries.size()]);
	}
}
