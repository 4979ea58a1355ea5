-- Dao.setMe 的会话函数: 保存当前用户, Dao.getSession('me.id') / getSession('me.name') 读回
create or replace function set_me(id bigint, name text) returns void as $$
    select set_config('me.id', id::text, false), set_config('me.name', name, false)
$$ language sql;
