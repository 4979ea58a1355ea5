/*
 * Manual transaction control over the PlatformTransactionManager. The status returned by begin
 * must later be passed to exactly one of commit or rollback.
 */
package com.torrorex.groovy.jdbc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 无状态: 以原型 bean 经类代理注入, begin 与 commit 可能落在不同实例上
 */
public class TransactionService {

    @Autowired
    private PlatformTransactionManager transactionManager;

    public TransactionStatus begin() {
        // The default definition uses REQUIRED propagation, so begin joins a transaction already
        // active on the thread.
        return transactionManager.getTransaction(new DefaultTransactionDefinition());
    }

    public void commit(TransactionStatus status) {
        transactionManager.commit(status);
    }

    public void rollback(TransactionStatus status) {
        transactionManager.rollback(status);
    }
}
