// Stand-in for TableFixHeaders' BaseTableAdapter (not served by Maven Central): base class for table adapters.
package com.inqbarna.tablefixheaders.adapters;

public abstract class BaseTableAdapter implements TableAdapter {
}
