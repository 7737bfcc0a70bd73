ALTER TABLE favorite_odvs ADD COLUMN pool_index INTEGER;
ALTER TABLE last_odvs ADD COLUMN pool_index INTEGER;
ALTER TABLE favorite_trips ADD COLUMN o_pool_index INTEGER;
ALTER TABLE favorite_trips ADD COLUMN d_pool_index INTEGER;
ALTER TABLE last_trips ADD COLUMN o_pool_index INTEGER;
ALTER TABLE last_trips ADD COLUMN d_pool_index INTEGER;
