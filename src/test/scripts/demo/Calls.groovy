package demo

import com.baomidou.dynamic.datasource.annotation.DS
import com.torrorex.Sql
import com.torrorex.groovy.annotation.NoTransaction
import com.torrorex.groovy.jdbc.Dao
import com.torrorex.groovy.voResolver.VoHelper
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

import javax.validation.Valid
import javax.validation.constraints.NotBlank

class Calls {
    static Map args(Map query, @Autowired VoHelper voHelper, Person person, @Autowired @Qualifier("dao") Dao dao, Integer n) {
        [query: query, person: person.name, n: n, voHelper: voHelper != null, dao: dao != null]
    }

    static String register(@Valid Person person) {
        "registered " + person.name
    }

    static int insert(String name) {
        Dao.insertAny("ex_item", [name: name])
    }

    static void insertThenThrow(String name) {
        insert(name)
        throw new IllegalStateException("插入后失败")
    }

    @NoTransaction("插入不回滚")
    static void insertNoTransactionThenThrow(String name) {
        insertThenThrow(name)
    }

    @DS("second")
    static String secondDb() {
        defaultDb()
    }

    static String defaultDb() {
        Dao.executeQuery("select current_database() as db", [:])[0].db
    }

    static List list(Map query) {
        String where = ["name", "qty", "kind"].collect { Sql.filter(it, it) }.findAll { it }.collect { " and " + it }.join()
        Dao.executeQuery("select name from ex_item where 1 = 1" + where + Sql.phrase("AND", "name like") + Sql.sort("id"), [:])*.name
    }

    static String phrase(Object query) {
        Sql.phrase("name like")
    }

    static String upload(String a, String b) {
        a + "+" + b
    }
}

class Person {
    @NotBlank
    String name
}
