/*
 * Reads a fixed rules file and prints its line count before and after StringUtil.unique. It then
 * writes the unique lines, joined by newlines, to a fixed result file.
 */
package app.maintenance;

import java.util.Arrays;
import java.util.List;

import app.file.FileUtil;
import app.file.StringUtil;

public class RulesDeduper {

	public static void main(String[] args) {
		String[] lines = FileUtil.readLines("c:/imsi/rules.txt", "utf-8");
		System.out.println(lines.length);
		List<String> uniqued = StringUtil.unique(Arrays.asList(lines));
		System.out.println(uniqued.size());
		FileUtil.writeText("c:/imsi/res.txt", StringUtil.join(uniqued, "\n"), "utf-8");
	}

}
