-- The bundled content database (assets/databases/pravila.db), built from this file by
-- scripts/prepare-android.sh. In psaltirea id 1 is the opening prayer and psalm N has id N + 1.
CREATE TABLE sources (id INTEGER PRIMARY KEY, name TEXT NOT NULL, `table` TEXT NOT NULL, isGrouped INTEGER NOT NULL DEFAULT 0);
CREATE TABLE app_metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE psaltirea (id INTEGER PRIMARY KEY, title TEXT NOT NULL, `group` TEXT NOT NULL, html TEXT NOT NULL, isFavorite INTEGER NOT NULL DEFAULT 0, showHeader INTEGER NOT NULL DEFAULT 0, img BLOB);
CREATE TABLE rugaciuni (id INTEGER PRIMARY KEY, title TEXT NOT NULL, `group` TEXT NOT NULL, html TEXT NOT NULL, isFavorite INTEGER NOT NULL DEFAULT 0, showHeader INTEGER NOT NULL DEFAULT 0, img BLOB);

INSERT INTO sources (id, name, `table`, isGrouped) VALUES
  (1, 'Psaltirea', 'psaltirea', 0),
  (2, 'Rugăciuni', 'rugaciuni', 1);
INSERT INTO app_metadata (key, value) VALUES ('content_db_version', '1');

INSERT INTO psaltirea (id, title, `group`, html, showHeader, img) VALUES
  (1, 'Rugăciuni începătoare', '-',
   '<ornament>*</ornament><title>Rugăciuni începătoare</title><subtitle>Înainte de citirea Psaltirii</subtitle><img/>
<fp>În numele Tatălui și al Fiului și al Sfântului Duh. Amin.</fp>
<v>Slavă Ție, Dumnezeul nostru, slavă Ție.</v>
<sml>Apoi se citește psalmul întâi.</sml>', 1,
   X'89504E470D0A1A0A0000000D4948445200000008000000080806000000C40FBE8B000000134944415478DA6338B948FD3F3ECC3032140000B214A441C9F277910000000049454E44AE426082'),
  (2, 'Psalmul 1', '-',
   '<ornament>*</ornament><title>Psalmul 1</title>
<fp><num>1</num>Fericit bărbatul care n-a umblat în sfatul necredincioșilor.</fp>
<v><num>2</num>Ci în legea Domnului e voia lui și la legea Lui va cugeta ziua și noaptea.</v>
<v><num>3</num>Și va fi ca pomul cel răsădit lângă izvoarele apelor; vezi psalmul <a>2</a>.</v>
<s>Slavă</s>', 1, NULL),
  (3, 'Psalmul 2', '-',
   '<ornament>*</ornament><title>Psalmul 2</title><subtitle>Al lui David</subtitle>
<fp><num>1</num>Pentru ce s-au întărâtat neamurile și popoarele au cugetat cele deșarte?</fp>
<v><num>2</num>Slujiți Domnului cu frică și vă bucurați de El cu cutremur.</v>', 1, NULL),
  (4, 'Psalmul 3', '-',
   '<ornament>*</ornament><title>Psalmul 3</title><subtitle>Al lui David, când fugea de fiul său Abesalom</subtitle>
<fp><num>1</num>Doamne, cât s-au înmulțit cei ce mă necăjesc!</fp>
<v><num>2</num>Scoală, Doamne, mântuiește-mă, Dumnezeul meu.</v>', 1, NULL);

INSERT INTO rugaciuni (id, title, `group`, html, showHeader) VALUES
  (1, 'Rugăciunea de dimineață', 'Rugăciunile dimineții',
   '<ornament>*</ornament><title>Rugăciunea de dimineață</title>
<fp>Sculându-mă din somn, mulțumesc Ție, Preasfântă Treime.</fp>', 1),
  (2, 'Tatăl nostru', 'Rugăciunile dimineții',
   '<ornament>*</ornament><title>Tatăl nostru</title>
<fp>Tatăl nostru, Care ești în ceruri, sfințească-se numele Tău.</fp>', 1),
  (3, 'Rugăciunea de seară', 'Rugăciunile serii',
   '<ornament>*</ornament><title>Rugăciunea de seară</title>
<fp>Doamne, Dumnezeul nostru, iartă-mi mie cele ce am greșit în ziua aceasta.</fp>', 1);
