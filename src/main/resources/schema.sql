create table tba_goocls (
  c_clsnum varchar(60) not null primary key,
  c_clsmotnum varchar(60),
  c_clsinnnum varchar(60),
  c_clsnam varchar(255),
  c_shareflag varchar(1)
);
create table tba_goocod (
  c_goonum varchar(60) not null primary key,
  c_clsnum varchar(60),
  c_ex2 varchar(255),
  c_goonam varchar(255),
  c_gooimg varchar(2000),
  c_salpri1cursys varchar(20),
  c_salpri2cursys varchar(20),
  c_refsalpri varchar(40),
  c_ex6 varchar(40),
  c_basunt varchar(40),
  c_moq varchar(40),
  c_periods varchar(20),
  c_fobport varchar(255),
  c_mrk varchar(1),
  c_credat varchar(30)
);
create table tba_goocod_category (
  c_clsnum varchar(60) not null,
  c_clsnam varchar(255),
  c_clsinnnum varchar(60),
  c_openflag varchar(1),
  c_judgment varchar(20) not null
);
create table tba_option (
  c_tenantid varchar(60) not null,
  c_optnam varchar(60) not null,
  c_optcurval varchar(2000)
);
