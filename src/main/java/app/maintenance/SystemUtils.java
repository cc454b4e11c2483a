/*
 * Static helpers for the server time, temporary ids, network reachability checks and CSV files.
 * fetchServerDate tries NTP first and falls back to an HTTP fetch. checkConnectivity reuses it as
 * one of its probes. The CSV readers treat the first record as a header and return the remaining
 * records as arrays of strings.
 */
package app.maintenance;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import admin.Constants;
import app.file.DateUtil;
import app.file.LibNet;
import app.file.StringUtil;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

/**
 * 
 * 클래스 "SystemUtils"는 시스템 관련 유틸리티 메소드를 제공합니다.
 * <br>
 * <ul>
 *   <li>시스템 날짜 및 시간 가져오기</li>
 *   <li>임시 ID 생성하기</li>
 *   <li>포트와 연결 상태를 확인하기</li>
 *   <li>CSV 파일 작성하기 및 읽기</li>
 *   <li>CSV 문자열 분석하기</li>
 * </ul>
 * 
 */
public class SystemUtils {
	/**
	 * Returns "" when neither NTP nor the HTTP fallback gives a valid answer. On the HTTP path it
	 * returns the response body as it is, not an NTP-style formatted date.
	 */
	public static String fetchServerDate() {
		String result = "";
		
		Date d = LibNet.ntpDate(6000);
		if (d != null) {
			String s = DateUtil.format("yyyyMMddHHmmss", d);
			// A yyyyMMddHHmmss value that starts with "19" has a year in the 1900s and is treated
			// as a bad NTP answer.
			if (!s.startsWith("19")) {
				return s;
			}
		}
		
		String res = LibNet.fetchUrl(Constants.PRIMARY_HOST, 6);
		if (StringUtil.isEmpty(res)) {
			// The second host is tried only while the local date is before a fixed cut-off.
			if (DateUtil.formatNow("yyyyMMdd").compareTo("20240301") < 0) {
				res = LibNet.fetchUrl(Constants.FALLBACK_HOST, 6);
			}
		}
		
		if (!StringUtil.isValidResponse(res)) {
			return "";
		}
		
		if (StringUtil.isNotEmpty(res)) {
			result = res;
		}
		
		return result;
	}
	
	public static String generateTempId() {
		String randomPart = TokenUtils.randomAlphanumeric(8);
		// For example A1B2C3D4 at 15:04:05 becomes a1b2c3d4150405.
		String timePart = DateUtil.formatNow("HHmmss");
		String s = randomPart + timePart;
		
		return s.toLowerCase();
	}
	
	/**
	 * Probes in order, prints one code for the first failure and stops there, so only one error is
	 * ever reported per call.
	 */
	public static void checkConnectivity() {
		// Check port status
		if (!LibNet.isPortOpen(LibNet.publicDns, 80, 6000)) {
			System.out.println("G80 error!");
			return;
		}
		if (!LibNet.isPortOpen(LibNet.publicDns, 443, 6000)) {
			System.out.println("G443 error!");
			return;
		}
		
		// Check URL fetching
		String t = fetchServerDate();
		if (StringUtil.isEmpty(t)) {
			System.out.println("U123 error!");
			return;
		}
		
		// Check port status
		if (!LibNet.isPortOpen(LibNet.getHostFromUrl(Constants.PRIMARY_HOST), 80, 6000)) {
			System.out.println("N80 error!");
			return;
		}
		if (!LibNet.isPortOpen(LibNet.getHostFromUrl(Constants.PRIMARY_HOST), 443, 6000)) {
			System.out.println("N443 error!");
			return;
		}
		if (!LibNet.isPortOpen(LibNet.getHostFromUrl(Constants.licenseValidateUrl), 80, 6000)) {
			System.out.println("L80 error!");
			return;
		}
		if (!LibNet.isPortOpen(LibNet.getHostFromUrl(Constants.licenseValidateUrl), 443, 6000)) {
			System.out.println("L443 error!");
			return;
		}
		
		System.out.println("Working fine.");
	}

	/**
	 * Returns false and prints the stack trace if opening or writing the file throws IOException.
	 */
	public static boolean writeCsvFile(String fileName, List<Object[]> records) {
		try (FileWriter writer = new FileWriter(fileName);
			CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
			for (Object[] record : records) {
				printer.printRecord(record);
			}
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@SneakyThrows
	public static List<Object[]> parseCsvString(String data) {
		List<Object[]> records = new ArrayList<>();
		
		try (Reader reader = new StringReader(data);
			CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
			for (CSVRecord csvRecord : parser) {
				Object[] record = new Object[csvRecord.size()];
				for (int i = 0; i < csvRecord.size(); i++) {
					record[i] = csvRecord.get(i);
				}
				
				records.add(record);
			}
		}
		
		return records;
	}
	
	@SneakyThrows
	public static List<Object[]> readCsvFile(String fileName) {
		List<Object[]> records = new ArrayList<>();
		
		try (Reader reader = new FileReader(fileName);
			CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
			
			for (CSVRecord csvRecord : parser) {
				Object[] record = new Object[csvRecord.size()];
				for (int i = 0; i < csvRecord.size(); i++) {
					record[i] = csvRecord.get(i);
				}
				
				records.add(record);
			}
		}
		
		return records;
	}
}
