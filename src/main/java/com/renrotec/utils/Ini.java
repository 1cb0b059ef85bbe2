/*
 * Parses INI-style text into Section objects once, at construction, and answers lookups by section
 * and key. A header opens a new Section; the previous one, or null before the first header, is
 * appended to sections when the next header or the end of input is reached, so the list holds a
 * leading null that lookups skip. Missing sections yield "" and missing keys yield Section's
 * "Error", which getBoolean reads as false and getInt as 0.
 */
package com.renrotec.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Ini {

	public Ini(Reader r)
	{
		br = new BufferedReader(r);
		init();
	}
	
	/**
	 * When the file cannot be opened, init never runs and sections stays empty, so every lookup
	 * falls back to its default.
	 */
	public Ini(String file)
	{
		try{
			br = new BufferedReader(new FileReader(file));
			init();
			br.close();
		}
		catch(Exception e){
			error(e, "File Failed to open");
		}
	}
	
	public void error(Exception e, String msg)
	{
		System.out.println(msg);
		System.out.println(e);
		e.printStackTrace(System.out);
	}
	
	BufferedReader br = null;	
	
	public boolean sectionExists(String data)
	{
		for (Section section : sections) {
            if (section != null && section.name.equals(data)) {
                return true;
            }
        }

		return false;
	}

	public Section getSection(String data)
	{
		for (Section section : sections) {
            if (section != null && section.name.equals(data)) {
                return section;
            }
        }

		return null;
	}

	public String getString(String section, String key)
	{
		String data = "";
		Section t = getSection(section);

		if(t != null)
			data = t.getKey(key);

		return data;
	}

	public boolean getBoolean(String section, String key) {
		String data = getString(section, key);
		data = data.toLowerCase(Locale.getDefault());

		return data.equals("on") || data.equals("true") || data.equals("yes");
	}

	public int getInt(String section, String key) {
		String data = getString(section, key);
		int i = 0;

		try {
			i = Integer.parseInt(data);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return i;
	}

	private void init()
	{
		String line = null;
		Section section = null;

		try {
			// An empty input leaves line null, and the loop below then reads no line.
			line = br.readLine();
		}
		catch(Exception e) {
			error(e, "File Failed to open");
		}

		while(line != null) {
			if(line.contains("]")) {
			    sections.add(section);

				// For "[Audio]", splitting on '[' gives "Audio]" and then splitting on ']' gives
				// the name "Audio".
				String s = line.split("\\[")[1];
				s = s.split("\\]")[0];

				section = new Section(s);
			}
			else if(line.contains("=") && section != null){
				// Split on every '=': "a=b=c" keeps only "b" as the value. Keys before any
				// section header belong to no section and are skipped.
				String[] array = line.split("=");
				String k = array[0].trim();
				String v = "";

				if (array.length >= 2)
				    v = array[1].trim();
				section.addKey(k, v);
			}

			try{
				line = br.readLine();
			}
			catch(Exception e){
				error(e, "Failed to read line");
			}
		}

        // Appends the last open section, or null when the input had no header.
        sections.add(section);
	}

	public List<Section> sections = new ArrayList<>();
}
