/*
 * Checks that each api type reads from JSON and writes back the same JSON, all through one shared
 * Jackson mapper. The read helper turns single quotes into double ones. assertRoundTrip compares
 * both the read value and the rewritten JSON tree, and assertMissing checks the error for an
 * absent required field. The two visitors turn union values into labels, so tests can see which
 * branch accept chose. Cases cover optional fields, the union shape, single-use builders, and enum
 * and union values the types don't define.
 */
package org.solsania.simplejdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import com.palantir.logsafe.exceptions.SafeIllegalStateException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleJdbcApiTest {
    /**
     * Registers Jdk8Module, as Example does, so JDK 8 types such as Optional are read and written.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());

    /**
     * Labels each Query branch with one identifying field; visitUnknown gets the unrecognised type
     * name, which the last test checks with 'view'.
     */
    private static final Query.Visitor<String> QUERY_KIND = new Query.Visitor<>() {
        @Override
        public String visitStatement(Statement value) {
            return "statement " + value.getSql();
        }

        @Override
        public String visitTable(TableLocator value) {
            return "table " + value.getTable();
        }

        @Override
        public String visitUnknown(String unknownType) {
            return "unknown " + unknownType;
        }
    };

    /**
     * Same labelling for ParameterValue, used to check that the string and integer factories pick
     * their own branches.
     */
    private static final ParameterValue.Visitor<String> PARAMETER_KIND = new ParameterValue.Visitor<>() {
        @Override
        public String visitString(String value) {
            return "string " + value;
        }

        @Override
        public String visitInteger(int value) {
            return "integer " + value;
        }

        @Override
        public String visitUnknown(String unknownType) {
            return "unknown " + unknownType;
        }
    };

    /** Reads the JSON (single quotes stand for double ones) as the type of {@code expected}, then writes it back. */
    private static <T> T assertRoundTrip(String json, T expected) throws IOException {
        @SuppressWarnings("unchecked")
        T read = (T) read(json, expected.getClass());
        assertEquals(expected, read);
        // Compares parsed trees, so key order and spacing don't matter, but the expected JSON must
        // hold every key the writer emits, nulls included.
        assertEquals(MAPPER.readTree(json.replace('\'', '"')), MAPPER.readTree(MAPPER.writeValueAsString(read)));
        return read;
    }

    private static <T> T read(String json, Class<T> type) throws IOException {
        // Every single quote is replaced, so test JSON can't hold a literal apostrophe.
        return MAPPER.readValue(json.replace('\'', '"'), type);
    }

    private static void assertMissing(String fields, Class<?> type, String json) {
        // The failure surfaces as a JsonMappingException whose cause is the
        // SafeIllegalArgumentException; its message names the missing fields in brackets, for
        // example "[query]".
        JsonMappingException error = assertThrows(JsonMappingException.class, () -> read(json, type));
        assertEquals("Some required fields have not been set: {missingFields=" + fields + "}",
                assertInstanceOf(SafeIllegalArgumentException.class, error.getCause()).getMessage());
    }

    @Test
    void configurationHoldsItsDrivers() throws IOException {
        // Two drivers make the test also check that list order survives the round trip.
        assertRoundTrip(
                "{'drivers':[{'path':'/drivers/h2.jar','className':'org.h2.Driver'},"
                        + "{'path':'/drivers/pg.jar','className':'org.postgresql.Driver'}]}",
                Configuration.of(List.of(
                        JdbcDriver.of("/drivers/h2.jar", "org.h2.Driver"),
                        JdbcDriver.of("/drivers/pg.jar", "org.postgresql.Driver"))));
    }

    @Test
    void catalogsRequest() throws IOException {
        assertRoundTrip("{'jdbcUrl':'jdbc:h2:mem:db'}", CatalogsRequest.of("jdbc:h2:mem:db"));
    }

    @Test
    void tablesRequestAndTable() throws IOException {
        assertRoundTrip(
                "{'jdbcUrl':'u','catalog':'c','schemaPattern':'s%','tablePattern':'t%','types':['TABLE','VIEW']}",
                TablesRequest.builder().jdbcUrl("u").catalog("c").schemaPattern("s%").tablePattern("t%")
                        .types(List.of("TABLE", "VIEW")).build());
        // Only jdbcUrl is given, so the other fields must read as if the builder never set them.
        assertEquals(TablesRequest.builder().jdbcUrl("u").build(), read("{'jdbcUrl':'u'}", TablesRequest.class));

        Table table = Table.of(TableLocator.builder().table("orders").build(), "TABLE");
        // JSON without catalog or schema reads equal to a locator built with the table alone.
        assertEquals(table, read("{'locator':{'table':'orders'},'type':'TABLE'}", Table.class));
        // The writer emits the absent catalog and schema as null, so the round-trip JSON has to
        // spell them out.
        assertRoundTrip("{'locator':{'catalog':null,'schema':null,'table':'orders'},'type':'TABLE'}", table);
    }

    @Test
    void queryIsAStatementWithParameterValuesOrATable() throws IOException {
        // A union is written as a 'type' key naming the branch plus a key of that same name
        // holding its value; parameter values use the same shape.
        Query statement = assertRoundTrip(
                "{'type':'statement','statement':{'sql':'select * from t where a = ? and b = ?',"
                        + "'parameterValues':[{'type':'string','string':'x'},{'type':'integer','integer':3}]}}",
                Query.statement(Statement.of("select * from t where a = ? and b = ?",
                        List.of(ParameterValue.string("x"), ParameterValue.integer(3)))));
        Query table = assertRoundTrip(
                "{'type':'table','table':{'catalog':'c','schema':'s','table':'t'}}",
                Query.table(TableLocator.of("c", "s", "t")));

        // accept calls the visitor method for the value's branch, so the label shows which factory
        // built it.
        assertEquals("statement select * from t where a = ? and b = ?", statement.accept(QUERY_KIND));
        assertEquals("table t", table.accept(QUERY_KIND));
        assertEquals("string x", ParameterValue.string("x").accept(PARAMETER_KIND));
        assertEquals("integer 3", ParameterValue.integer(3).accept(PARAMETER_KIND));
    }

    @Test
    void previewRequestAndResponse() throws IOException {
        Query query = Query.table(TableLocator.of("c", "s", "t"));
        String queryJson = "{'type':'table','table':{'catalog':'c','schema':'s','table':'t'}}";
        assertRoundTrip("{'jdbcUrl':'u','query':" + queryJson + ",'limit':10}",
                PreviewRequest.builder().jdbcUrl("u").query(query).limit(10).build());
        // Leaving out limit must read as a request built without it.
        assertEquals(PreviewRequest.builder().jdbcUrl("u").query(query).build(),
                read("{'jdbcUrl':'u','query':" + queryJson + "}", PreviewRequest.class));

        // Rows mix numbers, strings, null and booleans. Arrays.asList is used because List.of
        // rejects null elements. Column types are unions with empty object payloads under keys
        // such as 'long'.
        assertRoundTrip(
                "{'columns':[{'name':'id','type':{'type':'long','long':{}}},"
                        + "{'name':'name','type':{'type':'string','string':{}}}],"
                        + "'rows':[[1,'x',null,2.5,true]]}",
                PreviewResponse.of(
                        List.of(Column.of("id", ColumnType.long_(SimpleColumnType.of())),
                                Column.of("name", ColumnType.string(SimpleColumnType.of()))),
                        List.of(Arrays.asList(1, "x", null, 2.5, true))));
    }

    @Test
    void statsRequestAndResponse() throws IOException {
        assertRoundTrip("{'jdbcUrl':'u','query':{'type':'table','table':{'catalog':'c','schema':'s','table':'t'}}}",
                StatsRequest.of("u", Query.table(TableLocator.of("c", "s", "t"))));
        // 3,000,000,000 is above the int maximum of 2,147,483,647, so rowCount must keep a long
        // value and write it as a plain JSON number.
        assertRoundTrip("{'rowCount':3000000000,'columnCount':4}", StatsResponse.of(SafeLong.of(3_000_000_000L), 4));
    }

    @Test
    void downloadAsCsvOrAvro() throws IOException {
        Query query = Query.table(TableLocator.of("c", "s", "t"));
        String prefix = "{'jdbcUrl':'u','query':{'type':'table','table':{'catalog':'c','schema':'s','table':'t'}},";
        // Enum values such as TAB are written as their names, and the nested options union uses
        // the same type-plus-key shape as Query.
        assertRoundTrip(prefix + "'downloadOptions':{'type':'csv','csv':{'includeHeader':true,'separator':'TAB'}}}",
                DownloadRequest.of("u", query,
                        DownloadOptions.csv(CsvDownloadOptions.of(true, CsvSeparator.TAB))));
        assertRoundTrip(prefix + "'downloadOptions':{'type':'avro','avro':{'compression':'SNAPPY'}}}",
                DownloadRequest.of("u", query,
                        DownloadOptions.avro(AvroDownloadOptions.of(AvroCompression.SNAPPY))));
    }

    @Test
    void requiredFieldsAreNamedWhenMissing() {
        // Each case leaves out exactly one required field, and the message must list just that
        // one.
        assertMissing("[query]", PreviewRequest.class, "{'jdbcUrl':'u'}");
        assertMissing("[includeHeader]", CsvDownloadOptions.class, "{'separator':'COMMA'}");
        assertMissing("[columnCount]", StatsResponse.class, "{'rowCount':1}");
        // A union naming its branch without the matching payload key must also fail; only the
        // exception type is checked.
        assertThrows(JsonMappingException.class, () -> read("{'type':'statement'}", Query.class));
    }

    @Test
    void builderIsUsedOnce() {
        // After build, a builder rejects both another build and any setter with
        // SafeIllegalStateException.
        JdbcDriver.Builder builder = JdbcDriver.builder().path("p").className("c");
        builder.build();
        assertThrows(SafeIllegalStateException.class, builder::build);
        assertThrows(SafeIllegalStateException.class, () -> builder.path("q"));
    }

    @Test
    void enumsAndUnionsKeepUnknownValues() throws IOException {
        // Reading an enum ignores case: 'pipe' and 'Bzip2' give the known constants.
        assertEquals(CsvSeparator.PIPE, read("'pipe'", CsvSeparator.class));
        assertEquals(AvroCompression.BZIP2, read("'Bzip2'", AvroCompression.class));

        // A name the enum doesn't define is kept: get reports UNKNOWN, the raw name is written
        // back, and visitUnknown receives it.
        AvroCompression compression = assertRoundTrip("'ZSTD'", AvroCompression.valueOf("ZSTD"));
        assertEquals(AvroCompression.Value.UNKNOWN, compression.get());
        assertEquals("ZSTD", compression.accept(new AvroCompression.Visitor<String>() {
            @Override
            public String visitSnappy() {
                return "SNAPPY";
            }

            @Override
            public String visitBzip2() {
                return "BZIP2";
            }

            @Override
            public String visitUnknown(String unknownType) {
                return unknownType;
            }
        }));

        // The expected value is itself read from the JSON, and comparing the rewritten tree with
        // the input checks that an unknown branch keeps its payload and the extra top-level key.
        String view = "{'type':'view','view':{'name':'v','columns':[1,2]},'extra':true}";
        assertEquals("unknown view", assertRoundTrip(view, read(view, Query.class)).accept(QUERY_KIND));
    }
}
