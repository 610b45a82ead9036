-- The newer database that the update server stand-in serves as /update.db: the bundled database
-- (src/main/sql/pravila.sql) with these changes on top.
UPDATE app_metadata SET value = '2' WHERE key = 'content_db_version';
UPDATE psaltirea SET html = '<ornament>*</ornament><title>Psalmul 2</title><subtitle>Al lui David</subtitle>
<fp><num>1</num>Pentru ce s-au întărâtat neamurile și popoarele au cugetat cele deșarte?</fp>
<v><num>2</num>Stătut-au înainte împărații pământului și căpeteniile s-au adunat laolaltă.</v>
<v><num>3</num>Slujiți Domnului cu frică și vă bucurați de El cu cutremur.</v>' WHERE id = 3;
