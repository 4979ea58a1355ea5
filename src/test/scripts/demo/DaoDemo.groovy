package demo

import com.torrorex.JsonWapper
import com.torrorex.groovy.annotation.VoField
import com.torrorex.groovy.annotation.VoTable
import com.torrorex.groovy.jdbc.Dao
import com.torrorex.groovy.voResolver.VoHelper
import org.springframework.beans.factory.annotation.Autowired

import javax.validation.constraints.NotBlank

class DaoDemo {
    static List<String> rows(String kind) {
        Dao.executeQuery("select name, qty, create_user, update_user from ex_item where kind = ? order by name", ["0": kind])
                .collect { "${it.name}:${it.qty}:${it.create_user}:${it.update_user}".toString() }
    }

    static List<String> builtSql(String kind) {
        Dao.insertAny("ex_item", [name: "a", qty: 1, kind: kind])
        Dao.insertAnyBatch("ex_item", [[name: "b", qty: 2, kind: kind], [name: "c", qty: 3, kind: kind], [name: "d", qty: 4, kind: kind]])
        Dao.updateAny("ex_item", [qty: 10], [name: "a", kind: kind])
        Dao.deleteAny("ex_item", [name: "b", kind: kind])
        Dao.deleteByIds("ex_item", "id", Dao.executeQuery("select id from ex_item where kind = ? and name = 'c'", ["0": kind])*.id)
        rows(kind)
    }

    static void deleteAny(Map wheres) {
        Dao.deleteAny("ex_item", wheres)
    }

    static void deleteByIds(List ids) {
        Dao.deleteByIds("ex_item", "id", ids)
    }

    static Map plainSql(String kind) {
        int inserted = Dao.executeSql("insert into ex_item(name, qty, kind) values (?, ?, ?)", ["e", 5, kind])
        Dao.execute("update ex_item set qty = qty + ? where kind = ?", [1, kind])
        Map meta = Dao.executeQueryGetMeta("select name, created_at from ex_item where kind = ?", [[TYPE: "STRING", KEY: "kind", VALUE: kind]])
        [inserted: inserted, rows: rows(kind), meta: new TreeMap(meta)]
    }

    static long logged(String msg) {
        Dao.executeQuery("select count(*) as c from ex_log where msg = ?", ["0": msg])[0].c
    }

    static List postgresql(String msg) {
        long first = Dao.nextval("ex_seq")
        long defaults = logged("default")
        Dao.call("p_log")
        Dao.call("p_log", [msg])
        Dao.callFunction("f_log", [msg, "!"])
        Dao.setMe(7L, "ann")
        [Dao.nextval("ex_seq") - first, logged("default") - defaults, logged(msg), logged(msg + "!"),
         Dao.getSession("me.id"), Dao.getSession("me.name"), Dao.getDbType()]
    }

    static void fail() {
        Dao.call("p_fail")
    }

    static List mybatis(String name) {
        Dao.execInsertSql("example.insert", [name: name, qty: 1])
        Dao.save("example.insert", [name: name, qty: 2])
        Dao.execUpdateSql("example.update", [name: name, qty: 3])
        long count = Dao.selectOneAny("example.count", [name: name])
        List rows = Dao.selectListAny("example.items", [name: name]).collect { "${it.qty}:${it.create_user}:${it.update_user}".toString() }
        Dao.remove("example.delete", [name: name])
        [count, rows, Dao.selectOneAny("example.count", [name: name])]
    }

    static Map vo(@Autowired VoHelper voHelper, String name) {
        Map row = voHelper.groupByTable(new ItemVo(itemName: name, itemQty: 3, note: "x"), "EX_ITEM")
        Dao.insertAny("ex_item", row)
        [row: row, violations: voHelper.fillValidate(new JsonWapper([itemName: "", itemQty: 1]), ItemVo)*.field]
    }
}

class ItemVo {
    @NotBlank
    @VoTable("ex_item")
    @VoField(value = "name", dataType = "varchar", dataLength = 100)
    String itemName

    @VoTable("ex_item")
    @VoField(value = "qty", dataType = "int", dataLength = 10)
    Integer itemQty

    @VoTable("other")
    @VoField(value = "note", dataType = "varchar", dataLength = 100)
    String note
}
