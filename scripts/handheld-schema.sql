-- Schema of src/main/assets/Handheld.sqlite, the database HandheldRepository.create copies on first start.
-- Only the tables and columns the repository's SQL uses. Dates are epoch milliseconds stored as text.
-- Every synced table carries RowHash; RowHash -1..0 marks a row not yet sent to the server.
-- Remake the asset: rm -f src/main/assets/Handheld.sqlite && sqlite3 src/main/assets/Handheld.sqlite < scripts/handheld-schema.sql
CREATE TABLE HhClient (
  UniqueId TEXT NOT NULL PRIMARY KEY, UserUniqueId TEXT, FirstName TEXT, LastName TEXT, BirthDate TEXT, Gender TEXT,
  Phone1 TEXT, Email1 TEXT, AddressText TEXT, City TEXT, Country TEXT, LanguageId INTEGER,
  County TEXT, Constituency TEXT, Ward TEXT, LocationCode TEXT, FarmerCrop TEXT, NutrecoFarmerId TEXT, SolFarmerId TEXT,
  Latitude REAL, Longitude REAL, Altitude REAL, CreationDate TEXT, UpdateDate TEXT, CreatedBy TEXT, UpdSeq INTEGER, RowHash INTEGER);
CREATE TABLE HhField (
  UniqueId TEXT NOT NULL PRIMARY KEY, ClientUniqueId TEXT, FieldName TEXT, Latitude REAL, Longitude REAL, Altitude REAL,
  FieldSize REAL, FieldSizeUnit TEXT, Crop TEXT, PlantingDate TEXT, HarvestDate TEXT, CropManagementDate TEXT, TopDressingDate TEXT,
  CropManagementType TEXT, SbFarmId TEXT, SbFarmSize TEXT, SbProductionArea REAL, SbCoffeeCherry REAL, SbCoffeeGreen REAL,
  SbCoffeeCherryUnit TEXT, SbCoffeeGreenUnit TEXT, PriorYield REAL, PriorYieldUnit TEXT, Notes TEXT, Barcodes TEXT, Polygon TEXT,
  PolygonSize REAL, CreationDate TEXT, UpdateDate TEXT, CreatedBy TEXT, UpdSeq INTEGER, RowHash INTEGER);
CREATE TABLE HhOrder (
  UniqueId TEXT NOT NULL PRIMARY KEY, Id INTEGER, OrderTypeId INTEGER, OrderStatusId INTEGER, UserUniqueId TEXT,
  ClientUniqueId TEXT, FieldUniqueId TEXT, CropAdvices TEXT, IsComplete INTEGER DEFAULT 0, IsPaid INTEGER DEFAULT 0, ScanText TEXT,
  SampleCount INTEGER, EcValue REAL, SoilTemperature REAL, SoilHumidity REAL, DeviceSerialNumber TEXT, Profile TEXT,
  MaterialType TEXT, Material TEXT, Description TEXT, LimeQuestionAnswers TEXT, Latitude REAL, Longitude REAL, Barcode TEXT,
  ProductKeyId INTEGER, AdamsResult TEXT, RResult TEXT, ReportResult TEXT, ReportLink TEXT, CreationDate TEXT, UpdateDate TEXT,
  UpdSeq INTEGER, RowHash INTEGER DEFAULT 0);
CREATE TABLE HhSample (
  UniqueId TEXT NOT NULL PRIMARY KEY, UserId TEXT, OrderId TEXT, SampleNo INTEGER, SampleScanState TEXT, SampleType TEXT,
  Sensor TEXT, InstrumentId TEXT, ScanMaterial TEXT, SampleText TEXT, DateCreated TEXT, Longitude REAL, Latitude REAL,
  Altitude REAL, Conductivity REAL, SoilTemperature REAL, SoilHumidity REAL, DateUploaded TEXT);
CREATE TABLE HhFeedCalculation (
  UniqueId TEXT NOT NULL PRIMARY KEY, Id INTEGER, UserUniqueId TEXT, ClientUniqueId TEXT, Materials TEXT, Result TEXT,
  SpeciesGroup TEXT, Species TEXT, CreationDate TEXT, UpdateDate TEXT, RowHash INTEGER);
CREATE TABLE HhFeedAverage (
  UniqueId TEXT NOT NULL PRIMARY KEY, Id INTEGER, CalculationId TEXT, Material TEXT, Weight REAL, Unit TEXT, OrderIdList TEXT,
  CreationDate TEXT, UpdateDate TEXT, RowHash INTEGER);
CREATE TABLE Country (Id INTEGER PRIMARY KEY, Name TEXT, IsoCode TEXT, Latitude REAL, Longitude REAL, Altitude REAL, RowHash INTEGER);
CREATE TABLE City (Id INTEGER PRIMARY KEY, Name TEXT, AreaCode TEXT, Latitude REAL, Longitude REAL, Altitude REAL,
  RegionId INTEGER, RegionName TEXT, CountryId INTEGER, CountryName TEXT, RowHash INTEGER);
CREATE TABLE Crop (Id INTEGER PRIMARY KEY, Name TEXT, Code TEXT, LatinName TEXT, RowHash INTEGER);
CREATE TABLE CropVariety (Id INTEGER PRIMARY KEY, CropId INTEGER, Name TEXT, RowHash INTEGER);
CREATE TABLE CropVarietyClass (Id INTEGER PRIMARY KEY, VarietyId INTEGER, ClassId INTEGER, RowHash INTEGER);
CREATE TABLE CropClass (Id INTEGER PRIMARY KEY, Name TEXT, RowHash INTEGER);
CREATE TABLE CropGiftCount (Id INTEGER PRIMARY KEY, RegionId INTEGER, CropVarietyClassId INTEGER, GiftCount INTEGER, RowHash INTEGER);
CREATE TABLE Fertilizer (Id INTEGER PRIMARY KEY, ProductId INTEGER, ProductName TEXT, RegionId INTEGER, RowHash INTEGER);
CREATE TABLE Unit (Id INTEGER PRIMARY KEY, Name TEXT, Type TEXT, RowHash INTEGER);
CREATE TABLE Lookup (Id INTEGER PRIMARY KEY, ViewName TEXT, PKey INTEGER, LanguageId INTEGER, Value TEXT, RowHash INTEGER);
CREATE TABLE Parameter (Id INTEGER, Name TEXT, PKey TEXT, ParentKey TEXT, Value TEXT, RowHash INTEGER, UNIQUE(Name, PKey));
CREATE TABLE ParameterMap (Id INTEGER PRIMARY KEY, Profile TEXT, Material TEXT, ProfileKey TEXT, MaterialKey TEXT, RowHash INTEGER);
CREATE TABLE SolFarmers (Id INTEGER PRIMARY KEY, FarmerId TEXT, RowHash INTEGER);
CREATE TABLE County (Id INTEGER PRIMARY KEY, Name TEXT);
CREATE TABLE Constituency (Id INTEGER PRIMARY KEY, CountyId INTEGER, Name TEXT);
CREATE TABLE Ward (ConstituencyId INTEGER, Name TEXT);
CREATE TABLE KeyCache (Key TEXT, RowHash INTEGER);
CREATE TABLE Version (Version TEXT);
INSERT INTO Version VALUES ('709');
