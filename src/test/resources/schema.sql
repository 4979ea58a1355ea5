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
