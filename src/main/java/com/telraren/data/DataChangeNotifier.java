/*
 * Holds a list of one record type and calls every registered listener after each add, remove or
 * clear, stamping the time of the last change. New items go to the front, and an item equal to one
 * already held is ignored. The static accessors lazily create one shared instance each for manual
 * sorties, stock transfers and replaced parts.
 */
package com.telraren.data;

import com.telraren.remote.stubs.ManualSortie;
import com.telraren.remote.stubs.ReplacedPart;
import com.telraren.remote.stubs.StockTransfer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataChangeNotifier<T> {
	
	public interface OnChangeListener {
		public void OnChanged();
	}
	
	private List<T> list;
	/**
	 * Keyed by class, so each tag keeps at most one listener and registering again replaces it.
	 */
	private Map<Class<?>, OnChangeListener> listeners;
	private Date lastModificationTime; 
	private void modified(){
		lastModificationTime = new Date();
	}	
	
	public DataChangeNotifier() {
		list = new ArrayList<T>();
		listeners = new HashMap<Class<?>, OnChangeListener>();
	}		
	
	public List<T> getAll(){
		return list;
	}
	
	public void clear(){
		list.clear();
		for( OnChangeListener oc: listeners.values() )oc.OnChanged();
		modified();
	}
	
	/**
	 * If the list does not contain the item, the fallback scan uses the same equals test and finds
	 * nothing. Listeners are notified even when nothing was removed.
	 */
	public void remove( T it ){
		
		if( list.contains(it))list.remove(it);
		else {
			
			int indx = -1;
			for( int i = 0 ; i < list.size(); i++)if( list.get(i).equals(it)){ indx = i; break;}
			if( indx != -1 )list.remove(indx);
		}
		for( OnChangeListener oc: listeners.values() )oc.OnChanged();
		modified();		
	}
	
	public void add( T item ){		
		boolean rtrn = false;
		// The assignment inside the condition leaves rtrn true only when the loop broke on an
		// equal item.
		for( T it: list )if( rtrn = it.equals(item) )break;
		if( rtrn )return; //already exists!!
		
		list.add(0, item);
		for( OnChangeListener oc: listeners.values() )oc.OnChanged();
		modified();
	}
	
	/**
	 * Returns null instead of throwing when pos is at or past the end.
	 */
	public T getAt(int pos ){
		if( list.size() > pos ) return list.get(pos);
		return null;
	}

	public void addListener( Class<?> Tag, OnChangeListener lst ){
		listeners.put(Tag, lst);
	}

	private static DataChangeNotifier<ManualSortie> _manualSortieNotifier;
	private static DataChangeNotifier<StockTransfer> _receivingNotifier;
	private static DataChangeNotifier<ReplacedPart> _replacedPartNotifier;
	
	public static DataChangeNotifier<ManualSortie> manualSortieNotifier(){
		if( _manualSortieNotifier == null )_manualSortieNotifier = new DataChangeNotifier<ManualSortie>();
		return _manualSortieNotifier;
	}
	
	public static DataChangeNotifier<StockTransfer> receivingNotifier(){
		if( _receivingNotifier == null )_receivingNotifier = new DataChangeNotifier<StockTransfer>();
		return _receivingNotifier;
	}
	
	public static DataChangeNotifier<ReplacedPart> replacedPartNotifier(){
		if( _replacedPartNotifier == null )_replacedPartNotifier = new DataChangeNotifier<ReplacedPart>();
		return _replacedPartNotifier;
	}
	
}
