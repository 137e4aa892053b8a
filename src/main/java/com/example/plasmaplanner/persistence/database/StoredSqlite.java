/*
 * Keeps selected payload columns of a SQLite database in an encoded form produced by
 * StoredPayloadCodec, while callers keep reading plain values. wrap puts a proxy around a
 * connection; its statements and result sets hand back decoded values for payload columns, but
 * only while the per-connection State is active. State is created once per underlying connection:
 * it reads a marker table and registers the wp_stored_* SQL functions. optimize and expand rewrite
 * every payload row in one transaction and add or remove the marker table and packing triggers.
 * Then they flip State.active, which switches how the functions and proxies treat framed blobs.
 */
package com.example.plasmaplanner.persistence.database;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/** Transparent opt-in compression for the workshop's private SQLite payload columns. */
public final class StoredSqlite {

    /**
     * A marker table with exactly one row, version 1, means the database is in packed form;
     * migrate creates it on compress and drops it on expand.
     */
    private static final String MARKER = "__workshop_stored_payload_format";
    /**
     * Table name to payload columns. Keys are matched exactly against sqlite_master names and
     * result-set metadata, and against lowercased names in projectedStored.
     */
    private static final Map<String, List<String>> COLUMNS = Map.of(
            "filing_originals", List.of("content"), "pending_changes", List.of("payload", "base_payload"),
            "sync_conflicts", List.of("payload", "base_payload", "server_payload"), "sync_history", List.of("payload", "result_payload"));
    /**
     * Keyed by the underlying connection, not by a proxy, so every wrapper of one connection
     * shares a State. Weak keys drop entries for connections no longer referenced.
     */
    private static final Map<Connection, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Volatile because SQL function callbacks and result-set proxies read it while migrate may
     * change it after commit or restore it after a failure.
     */
    private static final class State { volatile boolean active; }

    private StoredSqlite() {}

    /**
     * Rethrows the cause of InvocationTargetException so proxy callers see the original
     * SQLException. That exception is not declared by JDBC methods, so without unwrapping the
     * proxy would surface it as an UndeclaredThrowableException.
     */
    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try { return method.invoke(target, args); } catch (InvocationTargetException error) { throw error.getCause(); }
    }

    /**
     * Returns the connection held by one of this class's proxies, the SQLiteConnection itself, or
     * one unwrapped from a wrapper. If unwrapping fails, the given connection is returned
     * unchanged.
     */
    private static Connection raw(Connection connection) {

        if (Proxy.isProxyClass(connection.getClass()) && Proxy.getInvocationHandler(connection) instanceof ConnectionHandler handler) return handler.raw;
        if (connection instanceof SQLiteConnection) return connection;
        try {
            if (!connection.isWrapperFor(SQLiteConnection.class)) return connection;
            return connection.unwrap(SQLiteConnection.class);
        } catch (SQLException error) { return connection; }
    }

    /**
     * Falls back to the metadata URL prefix for wrappers that do not expose a SQLiteConnection
     * through unwrap.
     */
    private static boolean sqlite(Connection connection) throws SQLException {

        Connection actual = raw(connection);
        if (actual instanceof SQLiteConnection) return true;
        DatabaseMetaData metadata = actual.getMetaData();
        return metadata != null && metadata.getURL() != null && metadata.getURL().startsWith("jdbc:sqlite:");
    }

    /**
     * Non-SQLite connections and connections already wrapped here come back as given, so wrapping
     * twice adds no second layer. State is set up before the proxy exists, and handler.proxy is
     * filled in afterwards so statement proxies can return it from getConnection.
     */
    public static Connection wrap(Connection connection) throws SQLException {
        if (!sqlite(connection)||Proxy.isProxyClass(connection.getClass())&&Proxy.getInvocationHandler(connection) instanceof ConnectionHandler) return connection;
        State state=state(connection); ConnectionHandler handler=new ConnectionHandler(connection,state); Connection proxy=(Connection)Proxy.newProxyInstance(
                StoredSqlite.class.getClassLoader(),new Class<?>[]{Connection.class},handler); handler.proxy=proxy; return proxy;
    }

    /**
     * The first call for a connection checks the marker and registers the three functions. The
     * lock on STATES covers the get-then-put, so two threads cannot both register. An unsupported
     * marker throws here, and no State is stored.
     */
    private static State state(Connection connection) throws SQLException {

        Connection actual=raw(connection);
        synchronized(STATES){ State existing=STATES.get(actual); if(existing!=null) return existing;
        State state=new State();
        state.active=marked(actual); register(actual,state); STATES.put(actual,state); return state;}
    }

    /**
     * Returns false when the marker table is absent. Zero rows, a version other than 1, or a
     * second row all throw instead of guessing the format.
     */
    private static boolean marked(Connection connection) throws SQLException {

        try(PreparedStatement query=connection.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")){
            query.setString(1,MARKER); try(ResultSet rows=query.executeQuery()){ if(!rows.next()) return false; }}
        try(Statement query=connection.createStatement();ResultSet rows=query.executeQuery("SELECT version FROM "+MARKER)){
            if(!rows.next()||rows.getInt(1)!=1||rows.next()) throw new SQLException("Unsupported private stored-payload database format. Expand with its compatible maintenance tool before downgrade."); }
        return true;
    }

    public static boolean compressed(Connection connection) throws SQLException {
        // Non-SQLite connections are never treated as packed, and no state is created for them.
        if(!sqlite(connection)) return false; return state(connection).active;
    }

    /**
     * state(connection) runs only so the function exists before the returned SQL is used; for
     * example "payload" becomes "wp_stored_value(payload)". Other databases get the expression
     * back unchanged.
     */
    public static String logicalValueSql(Connection connection,String expression) throws SQLException {
        if(!sqlite(connection)) return expression; state(connection); return "wp_stored_value("+expression+")";

    }

    /**
     * Yields the logical byte length: the decoded length for framed payloads and the stored size
     * otherwise. Other databases use octet_length instead.
     */
    public static String logicalLengthSql(Connection connection,String expression) throws SQLException {
        if(!sqlite(connection)) return "octet_length("+expression+")"; state(connection); return "wp_stored_length("+expression+")";
    }

    /**
     * Registers wp_stored_pack, wp_stored_value and wp_stored_length as one-argument functions,
     * each closing over this connection's State.
     */
    private static void register(Connection connection,State state) throws SQLException {

        for(String mode:List.of("pack","value","length"))Function.create(connection,"wp_stored_"+mode,new Function(){
            protected void xFunc() throws SQLException{try{
                // SQLite storage classes: 1 integer, 3 text, 4 blob, 5 null
                int storageType=value_type(0);
                // SQL NULL gives 0 from the length function and NULL from the other two.
                if(storageType==5){if(mode.equals("length"))result(0);else result();return;}
                // A null blob is read as an empty array; storage type 2, a float, falls to the
                // default branch as a double.
                Object value=switch(storageType){case 1->value_long(0);case 3->value_text(0);case 4->value_blob(0)==null?new byte[0]:value_blob(0);default->value_double(0);};
                // Only blobs that StoredPayloadCodec.framed accepts count as stored payloads; text
                // and numbers never do.
                boolean storedPayload=value instanceof byte[] data&&StoredPayloadCodec.framed(data);
                if(mode.equals("length")){
                    // Unframed values, or any value while inactive, report their stored size.
                    // Blobs give their byte count; other values give the UTF-8 length of their
                    // text form, so "é" gives 2 and 42 gives 2.
                    if(!state.active||!storedPayload)result(value instanceof byte[] data?data.length:value.toString().getBytes(StandardCharsets.UTF_8).length);
                    else result(StoredPayloadCodec.decodedLength((byte[])value));
                    return;}
                // While active, framed values pack to themselves, which keeps the trigger WHEN
                // clause false for rows already packed. While inactive, as during the compress
                // migration, every value is encoded.
                if(mode.equals("pack"))value=state.active&&storedPayload?value:StoredPayloadCodec.encode(value);
                else if(state.active&&storedPayload)value=StoredPayloadCodec.decode((byte[])value);
                // The result setter matches the runtime type of the encoded, decoded or original
                // value; other numbers are returned as doubles.
                if(value instanceof byte[] data)result(data);
                else if(value instanceof String text)result(text);
                else if(value instanceof Long number)result(number);
                else result(((Number)value).doubleValue());
            }catch(IOException error){throw new SQLException("Stored payload could not be verified; its saved copy was retained.",error);}}},1);
    }

    /**
     * Forwards each call to the raw connection. equals and hashCode use proxy identity. Every
     * returned Statement is wrapped together with the SQL passed as the first string argument, or
     * "" for createStatement. close also drops the shared State entry.
     */
    private static final class ConnectionHandler implements InvocationHandler{
        final Connection raw; final State state; Connection proxy;
        ConnectionHandler(Connection raw,State state){this.raw=raw;this.state=state;}
        public Object invoke(Object self,Method method,Object[]args)throws Throwable{
            if(method.getName().equals("equals"))return self==args[0];if(method.getName().equals("hashCode"))return System.identityHashCode(self);
            Object value=StoredSqlite.invoke(raw,method,args);if(value instanceof Statement statement){String sql=args!=null&&args.length>0&&args[0] instanceof String text?text:"";return statement(statement,sql,this);}
            if(method.getName().equals("close"))STATES.remove(raw);return value;}
    }

    /**
     * Chooses the narrowest JDBC statement interface the raw object has, so callers can still cast
     * to PreparedStatement or CallableStatement. Result sets are wrapped with the SQL given to
     * execute methods, or with the prepared SQL when no SQL string is passed.
     */
    private static Object statement(Statement raw,String preparedSql,ConnectionHandler owner){
        Class<?> api=raw instanceof CallableStatement?CallableStatement.class:raw instanceof PreparedStatement?PreparedStatement.class:Statement.class;
        return Proxy.newProxyInstance(StoredSqlite.class.getClassLoader(),new Class<?>[]{api},(self,method,args)->{
            if(method.getName().equals("getConnection")) return owner.proxy;Object result=invoke(raw,method,args);if(result instanceof ResultSet rows){String sql=preparedSql;if(args!=null&&args.length>0&&args[0] instanceof String text)sql=text;return result(rows,sql,owner.state);}return result;
        });

    }

    /**
     * When inactive at creation, the plain result set is returned. protectedColumn, indexed from
     * 1, marks columns named in COLUMNS by metadata or traced by projectedStored. The proxy
     * intercepts only the six getters that take an index or label, and only for protected columns
     * holding a framed blob; all other calls go to the real result set, and the active flag is
     * checked again on each call. getBinaryStream streams the frame without a full decode;
     * getObject accepts no type, Object, String or byte[], and any other type throws.
     */
    private static Object result(ResultSet rows,String sql,State state)throws SQLException{
        if(!state.active) return rows; ResultSetMetaData metadata=rows.getMetaData();boolean[] protectedColumn=new boolean[metadata.getColumnCount()+1];
        for(int i=1;i<protectedColumn.length;i++){String table=metadata.getTableName(i),column=metadata.getColumnName(i);protectedColumn[i]=COLUMNS.getOrDefault(table,List.of()).contains(column)||projectedStored(sql,column);}
        return Proxy.newProxyInstance(StoredSqlite.class.getClassLoader(),new Class<?>[]{ResultSet.class},(self,method,args)->{String name=method.getName();if(!state.active||args==null||args.length<1||!(args[0] instanceof Integer||args[0] instanceof String)||!Set.of("getObject","getString","getBytes","getBinaryStream","getCharacterStream","getNString").contains(name))return invoke(rows,method,args);int index=args[0] instanceof Integer number?number:rows.findColumn((String)args[0]);if(index<=0||index>=protectedColumn.length||!protectedColumn[index])return invoke(rows,method,args);Object value=rows.getObject(index);if(!(value instanceof byte[] frame)||!StoredPayloadCodec.framed(frame))return invoke(rows,method,args);try{if(name.equals("getBinaryStream"))return StoredPayloadCodec.stream(frame);Object decoded=StoredPayloadCodec.decode(frame);if(name.equals("getObject")){if(args.length==1||args.length==2&&args[1]==Object.class)return decoded;if(args.length==2&&args[1]==String.class)return text(decoded);if(args.length==2&&args[1]==byte[].class)return bytes(decoded);throw new SQLFeatureNotSupportedException("Unsupported decoded payload conversion.");}if(name.equals("getBytes"))return bytes(decoded);if(name.equals("getCharacterStream"))return new StringReader(text(decoded));return text(decoded);}catch(IOException error){throw new SQLException("Stored payload could not be verified; its saved copy was retained.",error);}});

    }

    /**
     * Byte results are read as UTF-8 text, and other values use toString.
     */
    private static String text(Object value){return value instanceof byte[] bytes?new String(bytes,StandardCharsets.UTF_8):value.toString();}
    /**
     * The reverse of text: non-byte values are encoded as UTF-8.
     */
    private static byte[] bytes(Object value){return value instanceof byte[] bytes?bytes:value.toString().getBytes(StandardCharsets.UTF_8);}

    /** Resolve simple workshop projections without decompressing an unrelated same-named column. */
    private static boolean projectedStored(String sql,String label){
        // Finds "expression [AS] label" before a comma or FROM, otherwise uses the label itself.
        // It takes the first column reference, optionally qualified, either bare or as the first
        // COALESCE argument. Then it collects the FROM/JOIN tables whose name or alias matches the
        // qualifier, or all tables when there is none. For "SELECT p.payload AS body FROM
        // pending_changes p", label body gives qualifier p and source payload, one match, and
        // true. An unqualified column in a two-table join gives two matches and false.
        String expression=label,quoted=Pattern.quote(label);
        Matcher projection=Pattern.compile("(?is)(COALESCE\\([^)]*\\)|(?:\\w+\\.)?\\w+)\\s+(?:AS\\s+)?"+quoted+"\\s*(?=,|\\bFROM\\b)").matcher(sql);
        if(projection.find())expression=projection.group(1);
        Matcher value=Pattern.compile("(?i)^(?:COALESCE\\(\\s*)?(?:(\\w+)\\.)?(\\w+)(?:\\s*,|$)").matcher(expression);
        if(!value.find()) return false;
        String qualifier=value.group(1),source=value.group(2);Matcher sources=Pattern.compile("(?i)\\b(?:FROM|JOIN)\\s+((?:\\w+\\.)?\\w+)(?:\\s+(?:AS\\s+)?(?!(?:JOIN|LEFT|RIGHT|FULL|INNER|OUTER|CROSS|NATURAL|ON|USING|WHERE|GROUP|ORDER|LIMIT|HAVING|WINDOW|UNION|EXCEPT|INTERSECT|INDEXED|NOT)\\b)(\\w+))?").matcher(sql);List<String> matches=new ArrayList<>();
        // A "main." schema prefix is removed, and matched names are lowercased to compare with the
        // COLUMNS keys.
        while(sources.find()){String qualified=sources.group(1),table=qualified.startsWith("main.")?qualified.substring(5):qualified,sourceAlias=sources.group(2);if(qualifier==null||qualifier.equalsIgnoreCase(table)||qualifier.equalsIgnoreCase(sourceAlias))matches.add(table.toLowerCase(Locale.ROOT));}
        return matches.size()==1&&COLUMNS.getOrDefault(matches.get(0),List.of()).contains(source.toLowerCase(Locale.ROOT));
    }

    /** @param rows updated rows, @param storedBefore/{@code storedAfter} stored byte sizes of target values. */
    public record Migration(long rows,long storedBefore,long storedAfter,boolean compressed){}

    /**
     * Packs every payload row and installs triggers so later inserts and updates are packed as
     * well.
     */
    public static Migration optimize(Connection connection)throws SQLException{return migrate(connection,true);}

    /**
     * Decodes every payload row and removes the marker, which makes the database readable without
     * these functions.
     */
    public static Migration expand(Connection connection)throws SQLException{return migrate(connection,false);}

    /** Maintenance requires a private connection in auto-commit mode; it runs its own transaction. */
    private static Migration migrate(Connection connection,boolean compress)throws SQLException{
        // Works on the raw connection, so the UPDATE statements run through the functions
        // registered on it rather than through a result proxy.
        Connection actual=raw(connection);
        if(!sqlite(actual)) throw new SQLException("Private payload storage optimization supports SQLite only.");
        if(!actual.getAutoCommit()) throw new SQLException("Stored payload maintenance requires its own offline transaction.");
        // Expanding a database that was never packed does nothing and reports zero rows.
        State state=state(actual);boolean previous=state.active;if(!previous&&!compress)return new Migration(0,0,0,false);
        List<String> tables=targetTables(actual);if(compress&&!tables.contains("filing_originals"))throw new SQLException("Initialize the workshop original-file schema before opting into private payload compression.");
        // If already in the requested mode, it measures the size and returns without changes.
        long before=storedBytes(actual,tables);if(previous==compress)return new Migration(0,before,before,previous);
        actual.setAutoCommit(false);
        try(Statement statement=actual.createStatement()){
            // Triggers are dropped before the UPDATEs so they do not repack rows during the
            // rewrite, which matters on expand.
            for(String table:tables)for(String suffix:List.of("insert","update"))statement.execute("DROP TRIGGER IF EXISTS __wp_pack_"+table+"_"+suffix);
            long rows=0;for(String table:tables){
                // For pending_changes with compress this builds
                // "payload=wp_stored_pack(payload),base_payload=wp_stored_pack(base_payload)".
                // Each UPDATE has no WHERE clause, so every row of every target table is counted.
                List<String> expressions=new ArrayList<>();for(String column:COLUMNS.get(table))expressions.add(column+"=wp_stored_"+(compress?"pack(":"value(")+column+")");
                rows+=statement.executeUpdate("UPDATE "+table+" SET "+String.join(",",expressions));}
            // Expand decodes through wp_stored_value, which relies on the state still being
            // active, so active changes only after commit. On failure the rollback restores the
            // rows and the previous flag is put back.
            if(compress){for(String table:tables)installTriggers(statement,table);statement.execute("CREATE TABLE "+MARKER+" (version INTEGER PRIMARY KEY CHECK(version=1))");statement.execute("INSERT INTO "+MARKER+" VALUES(1)");}
            else statement.execute("DROP TABLE "+MARKER);long after=storedBytes(actual,tables);actual.commit();state.active=compress;return new Migration(rows,before,after,compress);
        }catch(SQLException | RuntimeException error){try{actual.rollback();}catch(SQLException rollback){error.addSuppressed(rollback);}state.active=previous;throw error;}finally{actual.setAutoCommit(true);} }

    /** Known payload tables lacking their expected columns are rejected instead of being partially transformed. */
    private static List<String> targetTables(Connection connection)throws SQLException{
        // Only tables named exactly as COLUMNS keys are included.
        List<String> tables=new ArrayList<>();try(Statement statement=connection.createStatement();ResultSet rows=statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table'")){while(rows.next())if(COLUMNS.containsKey(rows.getString(1)))tables.add(rows.getString(1));}
        if(tables.isEmpty())throw new SQLException("No workshop payload tables were found; no migration was performed.");
        // Every listed column must be present in every found table before anything is rewritten.
        for(String table:tables){Set<String> columns=new HashSet<>();try(Statement statement=connection.createStatement();ResultSet rows=statement.executeQuery("PRAGMA table_info("+table+")")){while(rows.next())columns.add(rows.getString("name"));}if(!columns.containsAll(COLUMNS.get(table)))throw new SQLException("Unsupported workshop payload schema: "+table);}return tables;}

    /**
     * Adds up the blob length of each payload column, with NULL counting 0. For sync_history the
     * sum term is "COALESCE(length(CAST(payload AS BLOB)),0)+COALESCE(length(CAST(result_payload
     * AS BLOB)),0)".
     */
    private static long storedBytes(Connection connection,List<String> tables)throws SQLException{long total=0;for(String table:tables){String expression=String.join("+",COLUMNS.get(table).stream().map(column->"COALESCE(length(CAST("+column+" AS BLOB)),0)").toList());try(Statement statement=connection.createStatement();ResultSet rows=statement.executeQuery("SELECT COALESCE(SUM("+expression+"),0) FROM "+table)){if(rows.next())total+=rows.getLong(1);}}return total;}

    /**
     * Creates AFTER INSERT and AFTER UPDATE OF payload-column triggers. Each fires only when some
     * new value differs from its packed form, and then rewrites that row by rowid with packed
     * values.
     */
    private static void installTriggers(Statement statement,String table)throws SQLException{List<String> columns=COLUMNS.get(table);String difference=String.join(" OR ",columns.stream().map(column->"NEW."+column+" IS NOT wp_stored_pack(NEW."+column+")").toList());String assignments=String.join(",",columns.stream().map(column->column+"=wp_stored_pack(NEW."+column+")").toList());for(String suffix:List.of("insert","update"))statement.execute("CREATE TRIGGER __wp_pack_"+table+"_"+suffix+" AFTER "+(suffix.equals("insert")?"INSERT":"UPDATE OF "+String.join(",",columns))+" ON "+table+" WHEN "+difference+" BEGIN UPDATE "+table+" SET "+assignments+" WHERE rowid=NEW.rowid; END");}

    /**
     * Needs the mode, a database path and the confirmation flag. The path must already be a
     * regular file and is not followed through links. VACUUM runs after migrate has restored
     * auto-commit.
     */
    public static void main(String[] args)throws Exception{if(args.length!=3||!Set.of("optimize","expand").contains(args[0])||!args[2].equals("--managed-private-workspace"))throw new IllegalArgumentException("Usage: StoredSqlite optimize|expand DATABASE --managed-private-workspace (host/clients stopped, recovery copy retained)");Path file=Path.of(args[1]).toAbsolutePath().normalize();if(!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS))throw new IOException("An existing private database file is required.");try(Connection connection=DriverManager.getConnection("jdbc:sqlite:"+file)){Migration result=args[0].equals("optimize")?optimize(connection):expand(connection);try(Statement statement=connection.createStatement()){statement.execute("VACUUM");}System.out.println("Rows processed: "+result.rows()+"; stored payload bytes: "+result.storedBefore()+" -> "+result.storedAfter());}}
}
