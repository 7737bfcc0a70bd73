package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;

/**
 * A list adapter holding several line status objects to be displayed in a list
 * view.
 * <p>
 * The order of line status items in the list will be as follows:
 * <ol>
 * <li>Favorite first</li>
 * <li>Way of transportation (e.g. bus, train, subway, ...)</li>
 * <li>Line number, otherwise string compare</li>
 * </ol>
 * 
 */
public class LineStatusListAdapter extends ArrayAdapter<LineStatus>
{
	/**
	 * Caches the parsed number for each line name, including -1 for names without one.
	 */
	final private HashMap<String, Integer> lineToNumber = new HashMap<String, Integer>();

	private View.OnClickListener listener = null;

	private LineStatusView.ToggleLineStatusListener toggleListener = null;

	private final int style;

	/**
	 * Create new instance of {@link LineStatusListAdapter}
	 * 
	 * @param context
	 *            the current context
	 * @param style
	 *            render style to be used for line status
	 */
	public LineStatusListAdapter(final Context context, final int style)
	{
		super(context, 0, style);
		this.style = style;
	}

	/**
	 * Adds the given {@code lineStatus} object to this list.
	 */
	@Override
	public synchronized void add(final LineStatus lineStatus)
	{
		// Insertion sort: the new item goes before the first existing item it must precede,
		// otherwise at the end. Ties keep arrival order.
		boolean isAdded = false;
		for (int i = 0; i < getCount(); ++i)
		{
			final LineStatus ls = getItem(i);
			if (lineStatus.isFavorite() && !ls.isFavorite())
			{
				insert(lineStatus, i);
				isAdded = true;
				break;
			}
			else if (lineStatus.isFavorite() || !ls.isFavorite())
			{
				if (lineStatus.getLine().getMotType() < ls.getLine()
						.getMotType())
				{
					insert(lineStatus, i);
					isAdded = true;
					break;
				}
				else if (lineStatus.getLine().getMotType() <= ls.getLine()
						.getMotType())
				{
					final int number = this.getLineNumberPart(lineStatus
							.getLine().getName());
					final int otherNumber = this.getLineNumberPart(ls.getLine()
							.getName());
					// Numbers are compared as numbers only when both names have one, so "9" comes
					// before "10". Otherwise the full names are compared as strings.
					if (number != -1 && otherNumber != -1)
					{
						if (number < otherNumber)
						{
							insert(lineStatus, i);
							isAdded = true;
							break;
						}
					}
					else if (lineStatus.getLine().getName()
							.compareTo(ls.getLine().getName()) < 0)
					{
						insert(lineStatus, i);
						isAdded = true;
						break;
					}
				}
			}
		}

		if (!isAdded)
		{
			super.add(lineStatus);
		}
	}

	/**
	 * Extracts the number out of a line name.
	 * 
	 * @param lineName
	 *            the line name to be searched for a number component
	 * @return the number component or -1 if line name doesn't contain a number.
	 */
	protected int getLineNumberPart(final String lineName)
	{
		int result = -1;
		if (lineToNumber.containsKey(lineName))
		{
			result = lineToNumber.get(lineName);
		}
		else
		{
			boolean found = false;

			String tmp = lineName;
			// First cuts trailing characters until the rest parses, for example "12A" gives 12.
			// Then it cuts leading characters, for example "S5" gives 5. "U2X" matches neither way
			// and gives -1.
			while (!found && tmp.length() > 0)
			{
				try
				{
					result = Integer.parseInt(tmp);
					found = true;
				}
				catch (final NumberFormatException e)
				{
					// String doesn't contain a number. Cut off the last
					// character.
					tmp = tmp.substring(0, tmp.length() - 1);
				}
			}

			if (!found)
			{
				tmp = lineName;
				while (!found && tmp.length() > 0)
				{
					try
					{
						result = Integer.parseInt(tmp);
						found = true;
					}
					catch (final NumberFormatException e)
					{
						// String doesn't contain a number. Cut off the first
						// character.
						tmp = tmp.substring(1, tmp.length());
					}
				}
			}

			if (!found)
			{
				result = -1;
			}

			lineToNumber.put(lineName, result);
		}

		return result;
	}

	/**
	 * @return the listener
	 */
	public View.OnClickListener getListener()
	{
		return this.listener;
	}

	/**
	 * @return the toggleListener
	 */
	public LineStatusView.ToggleLineStatusListener getToggleListener()
	{
		return this.toggleListener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent)
	{
		final LineStatus ls = this.getItem(position);

		View view = null;
		if (convertView == null)
		{
			final LineStatusView lineStatusView = new LineStatusView(
					getContext(), ls, this.style);
			lineStatusView.setOnClickListener(this.listener);
			lineStatusView.setListener(this.toggleListener);
			lineStatusView.setPadding(5, 5, 5, 10);
			view = lineStatusView;
		}
		else
		{
			((LineStatusView) convertView).setLineStatus(ls);
			convertView.setOnClickListener(this.listener);
			((LineStatusView) convertView).setListener(this.toggleListener);
			convertView.setPadding(5, 5, 5, 10);
			// A reused row can change height with its new content, so layout is requested again.
			convertView.requestLayout();
			view = convertView;
		}
		return view;
	}

	/**
	 * Set a listener that will be notified when user did toggle a line status
	 * item between favorite and no favorite.
	 * 
	 * @param toggleListener
	 *            the listener to be notified when user changed status of an
	 *            item between favorite and no favorite
	 */
	public void setToggleListener(final LineStatusView.ToggleLineStatusListener toggleListener)
	{
		this.toggleListener = toggleListener;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setViewOnClickListener(final View.OnClickListener listener)
	{
		this.listener = listener;
	}
}
