/*
 * Text utilities. They check and normalise links, read raw resources, assets and streams into
 * strings or lines, strip HTML tags, and break text into lines that fit pixel widths measured with
 * a Paint. readAssetTextFile reads through readFully. The three-argument wrapText forwards to the
 * four-argument form, which calls splitWord to break an over-long word at '-' or '/'.
 */
package com.ixvatro.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextHelper
{
	
	public static boolean isHtmlLink(String link)
	{
		return link != null && (link.startsWith("http://") || link.startsWith("<a href="));
	}
	
	public static String rectifyLink(String link)
	{
		String retVal = "";
		
		if (link == null)
			return retVal;
		
		retVal = link;
		
		if (retVal.endsWith("$"))
			retVal = retVal.substring(0, retVal.length() - 1);
		
		if (retVal.startsWith("www"))
			retVal = "http://" + retVal;
		
		return retVal;
	}
	
	
	/**
	 * Copies the raw resource in 4096-byte chunks and decodes it with the platform default
	 * charset. The whole content is logged at info level, and any exception gives null.
	 */
	public static String loadResToString(int resourceId, Activity act)
	{
		try
		{
			InputStream is = act.getResources().openRawResource(resourceId);
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int bytesRead;
			
			while((bytesRead = is.read(buffer)) != -1)
			{
				baos.write(buffer,0,bytesRead);
			}
				
			baos.close();
			is.close();
			
			String retVal = baos.toString();
			Log.i("TextHelper", "ResourceUtils loaded resource to string:" + retVal);
			return retVal;
		}
		catch(Exception ex)
		{
			Log.e("TextHelper", "ResourceUtils failed to load resource to string", ex);
			return null;
		}
	}
	
	/**
	 * Returns "" when the asset cannot be opened. Because readFully stops quietly on read errors,
	 * the result may be partial.
	 */
	public static String readAssetTextFile(Context context, String fileName)
	{
		BufferedReader r = null;
		
		String content = "";
		
		try
		{			
			InputStream is = context.getAssets().open(fileName);			
			content = TextHelper.readFully(is);
			is.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (r != null)
			{
				try
				{
					r.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return content;
		
	}
	
	/**
	 * Decodes with the default charset. On a read error it returns the lines read so far. The
	 * stream is not closed here.
	 */
	public static ArrayList<String> readByLine(InputStream inputStream)
	{
		ArrayList<String> returnList = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		
		try
		{
			String currentLine = reader.readLine();
			
			while(currentLine != null)
			{
				returnList.add(currentLine);
				currentLine = reader.readLine();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		
		return returnList;
	}
	

	
	
	/**
	 * Reads until read() returns -1 and skips zero-byte reads. An IOException ends the loop with
	 * the bytes gathered so far. The caller closes the stream.
	 */
	public static String readFully(InputStream inputStream)
	{
		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		String content="";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		while (bytesRead > -1)
		{			
			try
			{
				bytesRead = inputStream.read(buffer);
				if (bytesRead > 0)
				{
					baos.write(buffer, 0, bytesRead);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
		
		content = baos.toString();
		return content;
	}

	
	/**
	 * Splits up the word at each of the given separator characters. Leading parts that
	 * still fit into the remaining line width go to the first string, the remaining
	 * parts go to the second string.
	 * 
	 * @return an array of two strings (header part, tail part )
	 */
	protected static String[] splitWord(Paint paintBrush, String word, String separator, int lineWidth, int pixelIndent)
	{		
		String stLine = "";
		String[] stSubWords;
		String stTail = "", stSeparator = "";
		int a, fittingParts=0;

		// One pass per separator character. Both results build up across passes, and wrapText
		// always passes a single character.
		for (a=0; a<separator.length(); a++)
		{
			stSeparator = separator.charAt(a)+"";
			// split takes a regular expression: '-' and '/' are literal, but a character like '.'
			// would not be. Trailing empty pieces are dropped, so "abc-" gives one piece and the
			// whole word goes to the tail.
			stSubWords = word.split(stSeparator);
			
			if (stSubWords.length==1) // no split character found...
			{
				stTail = word;
			}			
			else if (stSubWords.length>=2)
			{
				// Example: with width 100 and indent 40, "ab-" at 20 px fits (40+0+20), but
				// "cdefg-" at 50 px does not (40+20+50=110). The head is "ab-" and the tail is
				// "cdefg". The head keeps its trailing separator, and the tail's pieces are joined
				// with the separator but do not end with one.
				fittingParts = 0;
				
				// take over parts as long as they fit into the line
				while (pixelIndent + paintBrush.measureText(stLine) + paintBrush.measureText(stSubWords[fittingParts] + stSeparator) <= lineWidth)
				{
					stLine = stLine + stSubWords[fittingParts] + stSeparator;
					fittingParts++;
				}
				
				for (int o = fittingParts; o<stSubWords.length; o++)
				{
					stTail+=stSubWords[o];
					
					if (o<(stSubWords.length-1))
					{
						stTail+=stSeparator;
					}
				}
			}		
		}		
		
		final String[] stLineAndTail = new String[] {stLine, stTail};
		return stLineAndTail;
	}
	
	public static String stripHTML(String html)
	{
		// Each tag is removed from '<' to the next '>'.
		if (html == null)
			return "";
		// Entities are removed, not decoded: "a &amp; <b>b</b>" becomes "a  b".
		return html.replaceAll("\\<[^>]*>","").replaceAll("\\&.*?\\;","");
	}
	
	/**
	 * Uses the same width for the first line and all later lines.
	 */
	public static ArrayList<String> wrapText(String text, Paint paintBrush, int lineWidth)
	{
		ArrayList<String> stLines = wrapText(text, paintBrush, lineWidth, lineWidth);
		return stLines;
	}

	/**
	 * Hyphenating text is difficult. We do the following:
	 * 1) New paragraphs are taken account if
	 * text contains a pure newline "\n" character
	 * 2) Line breaks are taken account if an exceeding word contains
	 * an explicit or implicit hyphen.
	 */
	public static ArrayList<String> wrapText(String text, Paint paintBrush, int firstLineWidth, int otherLineWidth)
	{
		String[] stParagraphs;
		String stWords[];
		String stLine, stWord;
		ArrayList<String> returnList = new ArrayList<String>();
		int currLineWidth=0;
		
		if(text != null)
		{
			// Each "\n" starts a new paragraph, and therefore a new output line.
			stParagraphs = text.split("\n");
			
			// acknowledge return character as a pure linebreak character...
			
			for (int i=0;i<stParagraphs.length;i++)
			{
				stWords = stParagraphs[i].split(" ");
				stLine = "";				
				
				for(int j=0; j < stWords.length; j++)
				{			
					currLineWidth = otherLineWidth;
					
					// The first width applies until the first line is added to the result, even if
					// that is in a later paragraph.
					if(returnList.size() == 0)
					{
						currLineWidth = firstLineWidth;
					}
					
					stWord = stWords[j];
					final double dFitsNextToIt = paintBrush.measureText(stLine + " " + stWord);
					
					// Example: with width 100, line "Go to" and word "station", if "Go to station"
					// measures 115 px the word goes to the splitting branch below.
					if(dFitsNextToIt <= currLineWidth)
					{
						if (j == 0)
						{
							stLine = stWord;
						}
						else
						{
							stLine += " " + stWord;
						}
					}
					else // split words
					{
						// '-' is checked before '/', so a word containing both is split only at
						// hyphens.
						if(stWord.contains("-"))
						{
							String stSign = "-";
							int indent = (int) paintBrush.measureText(stLine + " ");
							
							final String stLineAndTail[] = splitWord(paintBrush, stWord, stSign, currLineWidth, indent);
							returnList.add(stLine + " " + stLineAndTail[0]);
							// The tail starts the next line without its width being checked again.
							stLine = stLineAndTail[1];
						}
						else if(stWord.contains("/"))
						{
							String stSign = "/";
							int indent = (int) paintBrush.measureText(stLine + " ");
							
							final String stLineAndTail[] = splitWord(paintBrush, stWord, stSign, currLineWidth, indent);
							returnList.add(stLine + " " + stLineAndTail[0]);
							stLine = stLineAndTail[1];
						}
						else
						{
							// Finish without putting in the widget -- finish current line
							
							if(stLine.length() > 0 || (returnList.size() == 0 && firstLineWidth != otherLineWidth))
							returnList.add(stLine);
							
							// The word begins a new line. The check above writes out the current
							// line only when it has text, or when it is the first line and the two
							// widths differ, which leaves a blank short first line. A word wider
							// than the line with no '-' or '/' stays whole.
							stLine = stWord;
						}
					}
				}
				
				// An empty paragraph, such as one between two consecutive newlines, adds no line.
				if(stLine.length() > 0)
				{						
					returnList.add(stLine);
				}
			}
		}
		
		return returnList;
	}	
}
