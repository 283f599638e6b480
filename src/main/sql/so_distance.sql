-- so_distance: the tables that the app reads and writes.
CREATE TABLE country_master (
    countryid int NOT NULL PRIMARY KEY,
    countryName nvarchar(100) NOT NULL
);

CREATE TABLE port_master (
    PortId int NOT NULL PRIMARY KEY,
    PortName nvarchar(100) NOT NULL,
    country_name int REFERENCES country_master (countryid)
);

CREATE TABLE DISTANCE_MASTER (
    FromPortId int NOT NULL REFERENCES port_master (PortId),
    ToPortId int NOT NULL REFERENCES port_master (PortId),
    Short_dis float NOT NULL,
    Long_dis float NOT NULL,
    nm250_dis float NOT NULL,
    nm600_dis float NOT NULL,
    ROUTE nvarchar(10) NOT NULL DEFAULT ''
);

CREATE TABLE missing_distance (
    from_port nvarchar(200),
    to_port nvarchar(200),
    email_id nvarchar(200)
);

CREATE TABLE business_profile (
    bid int NOT NULL PRIMARY KEY,
    bname nvarchar(100) NOT NULL
);

CREATE TABLE app_customer (
    email_id nvarchar(200) NOT NULL PRIMARY KEY,
    bid int REFERENCES business_profile (bid)
);
