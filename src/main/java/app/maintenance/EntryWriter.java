package app.maintenance;

import admin.Paths;
import app.file.FileUtil;

/**
 * EntryWriter 클래스는 엔트리 정보를 문자열로 작성하여 저장하는 기능을 제공합니다.
 */
public class EntryWriter {
	private StringBuilder buffer = null;
	
	public EntryWriter() {
		super();
		
		buffer = new StringBuilder();
	}
	
	/**
	 * 새로운 엔트리를 추가합니다.
	 * 
	 * @param name  추가할 엔트리의 이름
	 * @param value 추가할 엔트리의 값
	 */
	public void addEntry(String name, String value) {
		// "=" in a name is replaced so the first "=" on each line always separates the name from
		// the value.
		name = name.replaceAll("=", "+");
		buffer.append(String.format("%s = %s\n", name, value));
	}
	
	/**
	 * 엔트리 정보를 문자열로 반환합니다.
	 * 
	 * @return 엔트리를 나열한 문자열
	 */
	@Override
	public String toString() {
		// Trimming drops the final newline and also any leading whitespace in the first entry.
		return buffer.toString().trim();
	}
	
	/**
	 * 엔트리 정보를 지정된 파일로 저장합니다.
	 * 
	 * @param fileName 저장할 파일의 이름
	 */
	public void saveToFile(String fileName) {
		FileUtil.writeText(Paths.wwwDir + "/" + fileName, toString());
	}
}
