/*
 * Orders rows held as string arrays by the natural string order of the single column index given
 * at construction.
 */
package app.file;

import java.util.Comparator;

public class ColumnComparator implements Comparator<String[]> {
	
    int column = 0;

    public ColumnComparator(int column) {
	this.column = column;
    }
    
    public int compareColumn(String[] lineA, String[] lineB) {
	return lineA[column].compareTo(lineB[column]);
    }

    @Override
    public int compare(String[] a, String[] b) {
        return compareColumn(a, b);
    }
    
}
