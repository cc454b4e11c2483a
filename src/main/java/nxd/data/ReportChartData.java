package nxd.data;

import java.util.ArrayList;
import java.util.List;

import admin.Paths;
import app.file.FileUtil;
import app.file.StringUtil;

/**
 * Chart data for a report. Inline text in chart1/chart2 takes priority over the file named by
 * filename/filenameBlocked.
 */
public class ReportChartData extends FirstData {
	public String filename = "";
	public String filenameBlocked = "";
	
	public String chart1 = "";
	public String chart2 = "";
	
	
	// Parse Data File
	private List<String[]> parseDataFile(String fpath){
		List<String[]> ls = new ArrayList<String[]>();
		
		String input = FileUtil.readText(fpath).trim();
		if(StringUtil.isEmpty(input)){
			ls.add(new String[]{"",  "0"});
			return ls;
		}
		
		// Each line is split on "=". Index 0 is the label and index 1 is the value, and both are
		// trimmed. A line without "=" (a blank one too) is skipped.
		String[] lines = input.split("\n");
		for(String line: lines){
			String[] pair = line.split("=");
			if(pair.length < 2) continue;
			pair[0] = pair[0].trim(); pair[1] = pair[1].trim();
			ls.add(pair);
		}
		return ls;
	}
	
	
	// Parse Data Text
	private List<String[]> parseDataText(String input){
		List<String[]> ls = new ArrayList<String[]>();
		if(StringUtil.isEmpty(input)){
			ls.add(new String[]{"",  "0"});
			return ls;
		}
		
		String[] lines = input.split("\n");
		for(String line: lines){
			String[] pair = line.split("=");
			if(pair.length < 2) continue;
			pair[0] = pair[0].trim(); pair[1] = pair[1].trim();
			ls.add(pair);
		}
		return ls;
	}
	
	// Build Data List
	public List<String[]> getDataList(){
		// A non-empty chart1 wins, and the file path is built only when chart1 is empty.
		if(StringUtil.isNotEmpty(this.chart1))
			return this.parseDataText(this.chart1);
		else
			return this.parseDataFile(Paths.wwwDir + "/" + this.filename);
	}

	// Build Data List of blocked domains
	public List<String[]> getDataListBlocked(){
		if(StringUtil.isNotEmpty(this.chart2))
			return this.parseDataText(this.chart2);
		else
			return this.parseDataFile(Paths.wwwDir + "/" + this.filenameBlocked);
	}
}
