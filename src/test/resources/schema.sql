create table if not exists ex_item (
    id          serial primary key,
    name        varchar(100),
    qty         int,
    price       numeric(10, 2),
    kind        varchar(20),
    created_at  timestamp default now(),
    create_user varchar(50),
    update_user varchar(50)
);

create sequence if not exists ex_seq;

create table if not exists ex_log (
    msg varchar(200)
);

create or replace procedure p_log(p_msg text default 'default') language sql
    as 'insert into ex_log(msg) values (p_msg)';

create or replace procedure p_fail() language plpgsql
    as 'begin raise exception ''库存不足''; end';

create or replace function f_log(a text, b text) returns void language sql
    as 'insert into ex_log(msg) values (a || b)';
