package net.mitatia.andcad_demo;

import java.util.ArrayList;

public final class UndoHistory {
	private ArrayList<EditAction> entries;
	private int cursor;
	private int highWater;
	public int failedSteps;
	public boolean atBase;
	
	public UndoHistory()
	{
		entries = new ArrayList<EditAction>();
		cursor = -1;
		highWater = -1;
		failedSteps = 0;
		atBase = true;
	}
	
	// Moves the cursor back and returns a pointer to the action we are undoing.
	public final EditAction undo()
	{
		EditAction action = null;
		
		if(cursor >= 0)
		{
			atBase = false;
			cursor--;
			failedSteps = 0;
			action = entries.get(cursor+1);
		}
		else
		{
			failedSteps++;
			atBase = true;
		}
		
		return action;
	}
	
	// Adds a new entry to the list to record an action.
	public final void record(EditAction action)
	{
		atBase = false;
		if(cursor == (entries.size()-1))
		{
			entries.add(action);
		}
		else
		{
			entries.set(cursor+1, action);
		}
		cursor++;
		highWater = cursor;
		failedSteps = 0;
	}
	
	// Moves the cursor forward and returns a pointer to the action to redo
	public final EditAction redo()
	{
		EditAction action;
		atBase = false;
		
		if(cursor < entries.size()-1 && cursor < highWater)
		{
			cursor++;
			failedSteps = 0;
			action = entries.get(cursor);
		}
		else
		{
			failedSteps++;
			action = null;
		}
		
		return action;
	}
}
